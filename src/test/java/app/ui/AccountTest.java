package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Forgot Details, Resend Code and Activate Account; carol (code 1234) is activated by the last test. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest extends UiTest {
    @Test
    public void forgotDetailsSendsTheLoginDetailsToTheMobileNumber() throws Exception {
        chooseHttp();
        focus("Forgot Details");
        command("Continue");
        waitFor(() -> MainScreen.screenCode == 14);
        // The phone's number box takes no "+": the number is found without it.
        edit("Mobile Number", "61400000001");
        focus("Submit");
        command("Continue");
        assertEquals("Your login details have been sent by SMS to 61400000001.", dialog(20));
        // Continue closes the dialog and returns to the login form, screen 15, with no menu drawn.
        command("Continue");
        waitFor(() -> screen.getMenuState() == 0 && MainScreen.screenCode == 15);
    }

    @Test
    public void activationCodeIsResentToTheMobileNumberGiven() throws Exception {
        signInUnactivated();
        focus("Resend Code");
        command("Continue");
        waitFor(() -> MainScreen.screenCode == 40);
        edit("Mobile Number", "+61400000099");
        focus("Send");
        command("Continue");
        assertEquals("A new activation code has been sent to +61400000099.", dialog(20));
        command("Continue");
        // Resending a code returns to screen 41 and leaves the account unactivated.
        waitFor(() -> screen.getMenuState() == 0 && MainScreen.screenCode == 41);
        assertFalse(MainScreen.accountActivated);
    }

    @Test
    public void activationRefusesAWrongCodeThenTheRightOneActivatesAndSignsIn() throws Exception {
        signInUnactivated();
        enterCode("0000");
        assertEquals("The activation code is not correct.", dialog(21));
        command("Back");
        waitFor(() -> screen.getMenuState() == 0 && MainScreen.screenCode == 41);
        enterCode("1234");
        assertEquals("Your account is now activated.", dialog(20));
        assertTrue(MainScreen.accountActivated);
        command("Continue");
        // Once activated, carol goes on from the dialog to the contact list.
        toContactList();
    }

    /** carol signs in and gets the Activate Account form. */
    private void signInUnactivated() throws Exception {
        chooseHttp();
        signIn("carol", "secret");
        waitFor(() -> MainScreen.screenCode == 41 && screen.getMenuState() == 0);
        assertFalse(MainScreen.accountActivated);
    }

    private void enterCode(String code) throws Exception {
        // The code goes into the TextBox that Enter Code opens, and type then waits for the canvas
        // to return.
        focus("Enter Code");
        command("Continue");
        type(code);
    }
}
