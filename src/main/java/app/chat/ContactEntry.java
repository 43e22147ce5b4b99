package app.chat;

/**
 * This class is used for storing contact details
 *
 */
public class ContactEntry{

        public String name;
        public boolean online;
        public String status; //used for the status message
        /**
         * Left false by the constructor without the flagged argument.
         */
        public boolean flagged;
        public int type;

        /**
         * Constructor - initializes the contact
         *
         * @param online Whether the user's online (true=online)
         * @param name the name of the contact
         * @param type The type of the contact
         * @param status The status message for the contact
         */
        public ContactEntry(boolean online,String name,int type,String status){
            this.online = online;
            this.name = name;
            this.type = type;
            this.status = status;
        }

        public ContactEntry(boolean online,boolean flagged,String name,int type,String status){
            this.online = online;
            this.name = name;
            this.type = type;
            this.status = status;
            this.flagged = flagged;
        }
}
