/*
 * Routes a reset request to the static cleanup method of one class, chosen by three integer keys
 * in turn: a suite key, a package index and a class index. Only suite key 15245 is handled.
 * Package indices 0 to 4 select classes in the protocol, ui, chat, roster and network packages,
 * and class indices 0 to 11 pick one class within that package. A key with no match at any level
 * returns without doing anything, so a caller can try every index pair without first checking
 * which ones exist.
 */
package app.dispatch;

import app.protocol.ChatCanvas;
import app.protocol.ConnectionManager;
import app.protocol.ContactList;
import app.protocol.FormPage;
import app.protocol.HttpWorker;
import app.protocol.LoginSession;
import app.protocol.MenuForm;
import app.protocol.Utils;
import app.protocol.RoomMember;
import app.protocol.RosterView;
import app.protocol.StorageReader;
import app.protocol.com.projectgoth.Roshan.Main;

/**
 * Declared abstract and holding only a static method, so callers use it without creating an
 * instance.
 */
public abstract class CleanupDispatcher {
	
	/**
	 * Calls at most one cleanup method per call. For example, (15245, 2, 7) reaches
	 * app.chat.FileUpload.cleanup(), while (15245, 5, 0) or any other suite key falls through and
	 * does nothing. The mapping is by position, so reordering cases changes which class a given
	 * index resets.
	 */
	public static void dispatchCleanup(int suiteKey, int packageIndex, int classIndex) {
		switch (suiteKey) {
			// This is the only suite key the table knows; any other value leaves the outer switch
			// at once.
			case 15245 :
				switch (packageIndex) {
					// Package index 0 uses the classes imported above from app.protocol.
					case 0 :
						switch (classIndex) {
							case 0 :
								ContactList.cleanup();
								return;
							case 1 :
								RosterView.cleanup();
								return;
							case 2 :
								// This is the imported Main of the protocol package. Each package
								// has its own Main, and the fully qualified names in the cases
								// below keep them apart.
								Main.cleanup();
								return;
							case 3 :
								Utils.cleanup();
								return;
							case 4 :
								FormPage.cleanup();
								return;
							case 5 :
								StorageReader.cleanup();
								return;
							case 6 :
								ChatCanvas.cleanup();
								return;
							case 7 :
								MenuForm.cleanup();
								return;
							case 8 :
								LoginSession.cleanup();
								return;
							case 9 :
								HttpWorker.cleanup();
								return;
							case 10 :
								ConnectionManager.cleanup();
								return;
							case 11 :
								RoomMember.cleanup();
								return;
						}
						// A class index outside 0 to 11 lands here and resets nothing.
						return;
					// Package index 1 covers app.ui. Full names are needed because several simple
					// names, such as RosterView and Utils, also exist in app.protocol.
					case 1 :
						switch (classIndex) {
							case 0 :
								app.ui.Contact.cleanup();
								return;
							case 1 :
								app.ui.Menu.cleanup();
								return;
							case 2 :
								app.ui.FormScreen.cleanup();
								return;
							case 3 :
								app.ui.RosterView.cleanup();
								return;
							case 4 :
								app.ui.ChatSession.cleanup();
								return;
							case 5 :
								app.ui.MainScreen.cleanup();
								return;
							case 6 :
								app.ui.ContactList.cleanup();
								return;
							case 7 :
								app.ui.ProtocolClient.cleanup();
								return;
							case 8 :
								app.ui.PhotoSender.cleanup();
								return;
							case 9 :
								app.ui.Utils.cleanup();
								return;
							case 10 :
								app.ui.com.projectgoth.Roshan.Main.cleanup();
								return;
							case 11 :
								app.ui.ServerConnection.cleanup();
								return;
						}
						return;
					// Package index 2 covers app.chat.
					case 2 :
						switch (classIndex) {
							case 0 :
								app.chat.ServerConnection.cleanup();
								return;
							case 1 :
								app.chat.MainCanvas.cleanup();
								return;
							case 2 :
								app.chat.ChatForm.cleanup();
								return;
							case 3 :
								app.chat.MenuList.cleanup();
								return;
							case 4 :
								app.chat.ChatSession.cleanup();
								return;
							case 5 :
								app.chat.Device.cleanup();
								return;
							case 6 :
								app.chat.Connection2.cleanup();
								return;
							case 7 :
								app.chat.FileUpload.cleanup();
								return;
							case 8 :
								app.chat.ChatMember.cleanup();
								return;
							case 9 :
								app.chat.com.projectgoth.Roshan.Main.cleanup();
								return;
							case 10 :
								app.chat.Colors.cleanup();
								return;
							case 11 :
								app.chat.ContactList2.cleanup();
								return;
						}
						return;
					// Package index 3 covers app.roster.
					case 3 :
						switch (classIndex) {
							case 0 :
								app.roster.Colors.cleanup();
								return;
							case 1 :
								app.roster.FileLoader.cleanup();
								return;
							case 2 :
								app.roster.ChatCanvas.cleanup();
								return;
							case 3 :
								app.roster.ResponseListener.cleanup();
								return;
							case 4 :
								app.roster.RosterEntry.cleanup();
								return;
							case 5 :
								app.roster.Utils.cleanup();
								return;
							case 6 :
								app.roster.Menu.cleanup();
								return;
							case 7 :
								app.roster.FormScreen.cleanup();
								return;
							case 8 :
								app.roster.ServerConnection.cleanup();
								return;
							case 9 :
								app.roster.com.projectgoth.Roshan.Main.cleanup();
								return;
							case 10 :
								app.roster.AppState.cleanup();
								return;
							case 11 :
								app.roster.RosterList.cleanup();
								return;
						}
						return;
					// Package index 4 covers app.network, the last package the table covers.
					case 4 :
						switch (classIndex) {
							case 0 :
								app.network.DeviceUtil.cleanup();
								return;
							case 1 :
								app.network.Listener.cleanup();
								return;
							case 2 :
								app.network.FilePicker.cleanup();
								return;
							case 3 :
								app.network.ChatMember.cleanup();
								return;
							case 4 :
								app.network.com.projectgoth.Roshan.Main.cleanup();
								return;
							case 5 :
								app.network.PopupMenu.cleanup();
								return;
							case 6 :
								app.network.GatewayClient.cleanup();
								return;
							case 7 :
								app.network.Colors.cleanup();
								return;
							case 8 :
								app.network.ChatSession.cleanup();
								return;
							case 9 :
								app.network.ChatCanvas.cleanup();
								return;
							case 10 :
								app.network.ContactTree.cleanup();
								return;
							case 11 :
								app.network.DialogForm.cleanup();
								return;
						}
						return;
				}
				// Package indices above 4 end here without any call.
				return;
		}
	}
}
