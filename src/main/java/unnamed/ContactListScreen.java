package unnamed;

import java.util.Vector;

/**
 * List screen whose row 0 is always the root entry (a DialNumberEntry) and whose other rows wrap
 * PhoneContact objects. Every contact placed in the panel gets attached set to true, and every contact
 * taken out gets it set back to false.
 */
public class ContactListScreen extends BaseHandler implements Callback {
   /**
    * The same value is passed as both font arguments to every TextItem and ToggleItem this screen
    * builds.
    */
   public int itemFont = Screen.LABEL_FONT;
   /**
    * One shared root entry. clearContacts and loadContacts each wrap it in a fresh row, inserted with the
    * extra -1 argument.
    */
   private DialNumberEntry rootItem = new DialNumberEntry();

   public void onEnter() {
   }

   /**
    * This list never asks for a refresh and never shows hidden entries.
    */
   public boolean needsRefresh() {
      return false;
   }

   public boolean showsHidden() {
      return false;
   }

   /**
    * Adds one contact row. When select is true, the new row is also made the selection.
    */
   public void addContact(PhoneContact contact, boolean select) {
      // The flag is set before the row is inserted, so it is already true when the panel receives
      // the contact.
      contact.attached = true;
      TextItem item = new TextItem(contact, this.itemFont, this.itemFont);
      super.panel.insertItem(item);
      if (select == true) {
         super.panel.selectObject(contact);
      }

   }

   /**
    * Batch form of addContact: one panel call for all rows, and no selection change. A null or
    * empty vector does nothing.
    */
   public void addContacts(Vector contacts) {
      if (contacts != null && contacts.size() != 0) {
         Vector items = new Vector();

         for(int i = 0; i < contacts.size(); ++i) {
            PhoneContact contact = (PhoneContact)contacts.elementAt(i);
            contact.attached = true;
            items.addElement(new TextItem(contact, this.itemFont, this.itemFont));
         }

         // The false flag is passed the same way as in loadContacts.
         super.panel.addItems(items, false);
      }
   }

   public void setSelectionMode(boolean active) {
      super.panel.setActive(active);
   }

   public int indexOfItem(PhoneContact contact) {
      return super.panel.indexOfObject(contact);
   }

   /**
    * Clears the attached flag before handing the contact back to the panel through addObject.
    */
   public void removeContact(PhoneContact contact) {
      contact.attached = false;
      super.panel.addObject(contact);
   }

   /**
    * Resets the list to just the root row, first clearing attached on every contact it held.
    */
   public void clearContacts() {
      // The flags are cleared under the panel's lock, so the item array cannot change while it is
      // walked.
      synchronized(super.panel.getSelf()) {
         Object[] items = super.panel.getItemsArray(true);

         // The root entry is a DialNumberEntry and therefore a PhoneContact, so this cast also
         // holds for row 0.
         for(int i = 0; i < items.length; ++i) {
            ((PhoneContact)items[i]).attached = false;
         }
      }

      // Clearing happens only after the lock is released. The root row is then re-created, so row
      // 0 is the root entry again.
      super.panel.clearAll();
      // The extra -1 argument is used only for the root row. Contact rows are built without it.
      TextItem rootRow = new TextItem(this.rootItem, this.itemFont, this.itemFont, -1);
      super.panel.insertItem(rootRow);
   }

   /**
    * Builds the list from scratch: the root row goes in first, then one row per contact. A null
    * vector leaves only the root row.
    */
   public void loadContacts(Vector contacts) {
      // Rows already present are not removed here. Only the root row and the new contact rows are
      // added.
      TextItem rootRow = new TextItem(this.rootItem, this.itemFont, this.itemFont, -1);
      super.panel.insertItem(rootRow);
      if (contacts != null) {
         // Presized to the contact count, as exactly one row is built per contact.
         Vector items = new Vector(contacts.size());
         boolean hasZeroCachedSize = false;

         for(int i = 0; i < contacts.size(); ++i) {
            hasZeroCachedSize = hasZeroCachedSize || ((PhoneContact)contacts.elementAt(i)).getCachedSize() == 0;
            TextItem item = new TextItem((PhoneContact)contacts.elementAt(i), this.itemFont, this.itemFont);
            items.addElement(item);
            ((PhoneContact)contacts.elementAt(i)).attached = true;
         }

         super.panel.addItems(items, false);
      }
   }

   public void showImportForm(boolean unused) {
      // The form is shown only when stored byte 2 is positive; otherwise the call does nothing.
      // The argument is not read.
      if (SaveStore.getByte((short)2) > 0) {
         EventDispatcher.setImportOffered(true);
         MenuList form = new MenuList(super.panel, Messages.getMessage(2014));
         FormBuilder.addStringItem(form, Messages.getMessage(4201));
         // The two options hand Boolean true or false back to onEvent. There the matching MenuList
         // is hidden and event 17 is posted with 0 or 1.
         FormBuilder.addStringItemWithAction(form, Messages.getMessage(3042), this, new Boolean(true));
         FormBuilder.addStringItemWithAction(form, Messages.getMessage(3043), this, new Boolean(false));
         form.shortcutKey = 1035;
         form.addBindings(-1, 1035);
         super.panel.attachToParent(form);
      }
   }

   public boolean handleChars(char[] chars) {
      // Keys go to the base handler unless this list is the screen currently shown.
      if (this.getRoot() != super.panel) {
         return super.handleChars(chars);
      } else {
         // Only index 0 of chars is read here. The panel receives the whole array.
         if (chars != null && chars.length > 0) {
            // '1', '0' or space jumps back to the first row
            if ((chars[0] == '1' || chars[0] == '0' || chars[0] == ' ') && super.panel.getCount() > 0) {
               super.panel.selectIndex(0);
               return true;
            }

            // Any other first character is tried as type-ahead. If that finds no match, the key is
            // reported as not handled.
            if (super.panel.handleChars(chars)) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Handlers are tried in order: the panel, the message handler, this screen's own cases, then
    * entry commands, then item commands, and finally the base class.
    */
   public boolean handleKey(int command) {
      if (super.panel.handleKey(command)) {
         return true;
      } else if (this.handleMessage(command)) {
         return true;
      } else {
         // Memory is collected before any of this screen's commands creates new screens or forms.
         Runtime.getRuntime().gc();
         switch(command) {
         case 1000:
            // Job 2 is scheduled with delay 10 and no argument instead of running inline.
            EventDispatcher.scheduleJob(2, 10L, null);
            break;
         case 1003:
            this.showMainMenu();
            break;
         case 1007:
            SettingsScreen settings = new SettingsScreen(this);
            super.panel.attachToParent(settings);
            break;
         case 1022:
         case 1026:
         case 1034:
         case 1035:
            // All four commands only reset the panel from this screen.
            super.panel.reset();
            break;
         case 1067:
            AlertManager.showProfileForm(this);
            break;
         case 1094:
            this.showImportForm(false);
            break;
         default:
            // Entry commands are tried before item commands. A command that neither handles falls
            // through to the base class.
            if (!this.handleEntryCommand(command) && !this.handleItemCommand(command)) {
               return super.handleKey(command);
            }
         }

         return true;
      }
   }

   /**
    * Commands that act on the selected row. 1024 and 1039 depend on itemMenuShown. When itemMenuShown is true (set
    * by showItemMenu), they act on the selected contact. Otherwise (after the main menu) they open
    * the multi-item views.
    */
   private boolean handleItemCommand(int command) {
      PhoneContact selected = null;
      // selected stays null when the selected row holds something other than a PhoneContact.
      if (super.panel.getSelectedValue() instanceof PhoneContact) {
         selected = (PhoneContact)super.panel.getSelectedValue();
      }

      Vector ids;
      PhoneContact contact;
      switch(command) {
      case 1020:
         this.showItemMenu();
         break;
      case 1024:
         // Sends only the selected contact's phone number, with a null second argument.
         if (this.itemMenuShown) {
            contact = (PhoneContact)super.panel.getSelectedValue();
            ids = new Vector();
            ids.addElement(contact.getPhoneNumber());
            SyncManager.sendContactList(ids, null);
         } else {
            this.showInviteList(false);
         }
         break;
      case 1039:
         if (this.itemMenuShown) {
            AlertBox.createIconAlert(null, Messages.getMessage(3101) + "\n" + selected.getResolvedName(), 1039, 1035, new DeferredAction(11, selected), 3);
         } else {
            this.showDeleteList();
         }
         break;
      case 1050:
         // The retry counter is reset so a manual connect starts from zero.
         PlatformSupport.retryIndex = 0;
         PlatformSupport.handleEvent(0);
         break;
      case 1051:
         PlatformSupport.stopSession(false);
         break;
      case 1066:
         this.showAddScreen();
         break;
      case 1092:
         this.showEditor();
         break;
      // Members get a choice between the two recipients (1103 name, 1104 phone number). Other
      // contacts go straight to the phone number.
      case 1096:
         contact = (PhoneContact)super.panel.getSelectedValue();
         if (contact.isMember()) {
            ids = new Vector();
            ids.addElement(new Integer(1103));
            ids.addElement(new Integer(1104));
            // Both options are handled by the 1103 and 1104 case below.
            App.getInstance().showOptions(ids, Messages.getMessage(2231));
         } else {
            this.showMessageBox((byte)1, contact);
         }
         break;
      case 1097:
         this.showDetails(selected, false, null, null, null);
         break;
      case 1103:
      case 1104:
         // 1103 writes to target 0, the name (up to 400 chars). 1104 to target 1, the phone number (up to 140
         // chars).
         this.showMessageBox(command == 1103 ? (byte)0 : 1, (PhoneContact)super.panel.getSelectedValue());
         break;
      default:
         return false;
      }

      return true;
   }

   /**
    * Commands that need a real contact selected. The root row does not count, although it is a
    * PhoneContact. Only 1070 (dial a number) runs with no contact selected.
    */
   private boolean handleEntryCommand(int command) {
      PhoneContact selected = null;
      if (super.panel.getSelectedValue() instanceof PhoneContact && !(super.panel.getSelectedValue() instanceof DialNumberEntry)) {
         selected = (PhoneContact)super.panel.getSelectedValue();
      }

      // 1070 is let through with selected null. Every other case here reads selected.name.
      if (selected != null || command == 1070) {
         byte mode;
         switch(command) {
         case 1027:
         case 1095:
            // 1027 and 1095 send the request with mode 0, unlike the call commands below.
            SyncManager.requestContact(selected.name, null, null, (byte)0, (byte)0, false);
            break;
         case 1070:
            this.showDialForm();
            break;
         case 1080:
         case 1081:
         case 1082:
            // All three of these commands clear callScreenOn before requesting.
            SyncManager.callScreenOn = false;
            // Maps the command to a request mode: 1080 gives 2, 1081 gives 3, and 1082 gives 1.
            switch(command) {
            case 1080:
               mode = 2;
               break;
            case 1081:
               mode = 3;
               break;
            case 1082:
               mode = 1;
               break;
            default:
               // Never reached. Java requires mode to be definitely assigned before the request
               // below reads it.
               mode = 1;
            }

            SyncManager.requestContact(selected.name, null, null, mode, (byte)0, false);
            break;
         case 1098:
            this.sendContactRequest(selected.name, selected.getResolvedName());
            break;
         default:
            return false;
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Opens the per-item menu and sets itemMenuShown, so the commands chosen from it act on the selected
    * contact.
    */
   private boolean showItemMenu() {
      // The flag is set even when the dial form opens instead of the menu.
      this.itemMenuShown = true;
      Vector targets = this.getCommandTargets();
      // A single 1070 target means the root row is selected, so the menu is skipped and the dial form
      // opens directly.
      if (targets.size() == 1 && ((Integer)targets.elementAt(0)).intValue() == 1070) {
         this.showDialForm();
         return true;
      } else {
         PhoneContact contact = (PhoneContact)super.panel.getSelectedValue();
         Vector commands = new Vector();
         // With one matching contact the menu offers 1027; with several it offers 1095. Both issue
         // the same request.
         if (targets.size() == 1) {
            commands.addElement(new Integer(1027));
         } else if (targets.size() > 1) {
            commands.addElement(new Integer(1095));
         }

         // Non-members get 1024 and 1096 only when they have a phone number. Members
         // always get 1096, and also get 1098 when their online field is false.
         if (!contact.isMember()) {
            if (!StringUtils.isEmpty(contact.getPhoneNumber())) {
               commands.addElement(new Integer(1024));
               commands.addElement(new Integer(1096));
            }
         } else {
            if (!contact.online) {
               commands.addElement(new Integer(1098));
            }

            commands.addElement(new Integer(1096));
         }

         // Added after the 1096 entries, so for members the details option follows the message
         // option.
         if (contact.isMember()) {
            commands.addElement(new Integer(1097));
         }

         // Edit (1092) and delete (1039) are offered for every contact and always come last.
         commands.addElement(new Integer(1092));
         commands.addElement(new Integer(1039));
         App.getInstance().showOptions(commands, contact.getResolvedName());
         return true;
      }
   }

   /**
    * For the root row this returns just 1070. For a contact it returns the contacts found by its
    * name. For anything else it returns an empty vector.
    */
   public Vector getCommandTargets() {
      Vector targets = new Vector();
      Object selected = super.panel.getSelectedValue();
      if (selected instanceof DialNumberEntry) {
         targets.addElement(new Integer(1070));
      } else if (selected instanceof PhoneContact) {
         // This returns the vector from findContactsFor itself, not the local one.
         return SyncManager.findContactsFor(((PhoneContact)selected).name, null, false);
      }

      return targets;
   }

   public boolean onMenuClosed(boolean visible) {
      // Closing a menu or showing an alert clears itemMenuShown, so a later 1024 or 1039 falls back to the
      // multi-item views.
      this.itemMenuShown = false;
      return super.onMenuClosed(visible);
   }

   public boolean onAlertShown(AlertBox alert) {
      this.itemMenuShown = false;
      return super.onAlertShown(alert);
   }

   /**
    * On this list, FIRE runs the base handling and then opens the item menu for the selected row.
    */
   public boolean handleFire() {
      // When another screen is on top, FIRE goes only to the base handler and no menu opens.
      if (super.panel != this.getRoot()) {
         return super.handleFire();
      } else {
         // The base result is ignored. FIRE on the list is always reported as handled.
         super.handleFire();
         this.showItemMenu();
         return true;
      }
   }

   private void showMainMenu() {
      Vector commands = new Vector();
      commands.addElement(new Integer(1066));
      // 1094 is offered only when PIM support exists and stored byte 2 is positive, the same byte
      // test showImportForm makes.
      if (SyncManager.hasPimSupport() && SaveStore.getByte((short)2) > 0) {
         commands.addElement(new Integer(1094));
      }

      // 1024 is offered only when some row passes the invitable test.
      if (this.hasInvitableContacts()) {
         commands.addElement(new Integer(1024));
      }

      // A count above 1 means at least one row besides the root row exists.
      if (super.panel.getCount() > 1) {
         commands.addElement(new Integer(1039));
      }

      // itemMenuShown is cleared so that 1024 and 1039 chosen here open the multi-item views.
      this.itemMenuShown = false;
      App.getInstance().showOptions(commands, Messages.getMenuItem(1003));
   }

   /**
    * Shows every invitable contact as a toggle, all set to checked. Nothing is shown when there
    * are none.
    */
   public void showInviteList(boolean checked) {
      // Toggles start in the state passed as checked. The 1024 path from the main menu passes
      // false.
      ListSelectionView view = new ListSelectionView(this, Messages.getMessage(2003));
      Vector items = this.collectInvitableContacts();
      if (items != null && items.size() != 0) {
         for(int i = 0; i < items.size(); ++i) {
            ToggleItem toggle = new ToggleItem(items.elementAt(i), this.itemFont, this.itemFont);
            toggle.setChecked(checked);
            toggle.setPriority(-2);
            // Each contact is replaced in place by its toggle, so the vector size and the loop
            // bound stay the same.
            items.removeElementAt(i);
            items.insertElementAt(toggle, i);
         }

         // setItems gets the same vector, which now holds only toggles.
         view.setItems(items);
         view.setMultiSelect(true);
         view.addBindings(1034, 1109);
         view.addBindings(-1, 1110);
         view.addBindings(-1, 1035);
         view.cyclic = true;
         view.shortcutKey = 1034;
         // Input on the view goes to DeferredAction 22, with the view itself as argument.
         view.setInputHandler(new DeferredAction(22, view));
         this.getRoot().attachToParent(view);
      }
   }

   public void showDialForm() {
      this.getRoot().attachToParent(new DialNumberForm(this));
   }

   /**
    * Invitable means a non-member PhoneContact with a non-empty phone number, excluding the root entry.
    * hasInvitableContacts applies the same test.
    */
   public Vector collectInvitableContacts() {
      // The root entry is excluded by type, so the scan can start at row 0.
      Vector result = new Vector();

      for(int i = 0; i < super.panel.getCount(); ++i) {
         Object value = TreeNode.unwrapValue(super.panel.getItemAt(i));
         if (value instanceof PhoneContact && !(value instanceof DialNumberEntry)) {
            PhoneContact contact = (PhoneContact)value;
            if (!contact.isMember() && !StringUtils.isEmpty(contact.getPhoneNumber())) {
               result.addElement(contact);
            }
         }
      }

      return result;
   }

   public boolean hasInvitableContacts() {
      // Stops at the first match, so it does less work than collectInvitableContacts.
      for(int i = 0; i < super.panel.getCount(); ++i) {
         Object value = TreeNode.unwrapValue(super.panel.getItemAt(i));
         if (value instanceof PhoneContact && !(value instanceof DialNumberEntry)) {
            PhoneContact contact = (PhoneContact)value;
            if (!contact.isMember() && !StringUtils.isEmpty(contact.getPhoneNumber())) {
               return true;
            }
         }
      }

      return false;
   }

   private void showDeleteList() {
      ListSelectionView view = new ListSelectionView(this, Messages.getMenuItem(1039));
      view.setMultiSelect(true);
      Object[] items = super.panel.getItemsArray(false);
      Vector toggles = new Vector();

      // index 0 is the root row and is skipped
      for(int i = 1; i < items.length; ++i) {
         ToggleItem toggle = new ToggleItem(items[i], this.itemFont, this.itemFont);
         // Rows start unchecked here, unlike the invite list, where the caller chooses.
         toggle.setChecked(false);
         toggles.addElement(toggle);
      }

      view.setItems(toggles);
      view.addBindings(1034, 1035);
      // Deletion uses DeferredAction 23 and the invite list uses 22. Both receive their own view.
      view.setInputHandler(new DeferredAction(23, view));
      this.getRoot().attachToParent(view);
   }

   /**
    * Exactly one of 1050 (connect) and 1051 (disconnect) is visible at a time.
    */
   public void refreshCommands() {
      // offer either connect or disconnect depending on the connection state
      if (!PlatformSupport.isActive() && !PlatformSupport.isConnecting()) {
         this.setKeyDisabled(1050, true);
         this.setKeyDisabled(1051, false);
      } else {
         this.setKeyDisabled(1051, true);
         this.setKeyDisabled(1050, false);
      }

      // Toggles are refreshed and the screen registered again in both connection states.
      super.panel.refreshToggles();
      this.register();
   }

   /**
    * Acts only on members; null contacts and non-members are ignored. With showForm set, a
    * read-only details form is shown. Otherwise, when online, a command is sent at once; when
    * offline, the same work is deferred until connected.
    */
   public void showDetails(PhoneContact contact, boolean showForm, String extra, String statusText, String location) {
      if (contact != null && contact.isMember()) {
         if (showForm == true) {
            MenuList form = new MenuList(this, Messages.getMenuItem(1097));
            FormBuilder.setItemImageIndex(FormBuilder.addStringItem(form, Messages.getMessage(1128) + ": " + contact.name), contact.getIconId());
            FormBuilder.addTextFieldItemWithoutHint(form, Messages.getMessage(3064), contact.getDisplayName(), 0, 40, false);
            // A contact with no phone number shows the 3063 text in place of it.
            FormBuilder.addTextFieldItemWithoutHint(form, Messages.getMessage(2210) + ":", StringUtils.isEmpty(contact.getPhoneNumber()) ? Messages.getMessage(3063) : contact.getPhoneNumber(), 4, 25, false);
            FormBuilder.addTextFieldItemWithoutHint(form, Messages.getMessage(2204), statusText, 0, 100, false);
            FormBuilder.addTextFieldItemWithoutHint(form, Messages.getMessage(2218), location, 0, 100, false);
            // The form is read-only; 1035 is the key a plain form closes on.
            form.addBindings(1035, -1);
            this.getRoot().attachToParent(form);
         } else if (PlatformSupport.isActive()) {
            // When online, a pending notice is shown and the command is sent at once with the
            // member's name.
            AlertManager.showDetailsPending(Messages.getMessage(4316), contact);
            SyncManager.sendCommand(contact.name);
         } else {
            // The deferred action 113 carries the contact, and no account is passed.
            SyncManager.runWhenConnected(new DeferredAction(113, contact), null);
         }

      }
   }

   private void showEditor() {
      ContactEditForm form = ContactEditForm.create(this, (PhoneContact)super.panel.getSelectedValue());
      this.getRoot().attachToParent(form);
   }

   public void showAddScreen() {
      // A true result from showLimitReached keeps the add form from opening.
      if (!AlertManager.showLimitReached()) {
         ContactEditForm form = ContactEditForm.create(this, null);
         this.getRoot().attachToParent(form);
      }
   }

   public void sendContactRequest(String name, String displayName) {
      if (PlatformSupport.isActive()) {
         // Command 14 goes through the secure send, and the confirmation alert gets a timeout of
         // 5.
         SyncManager.sendSecureCommand(name, (byte)14);
         AlertBox alert = AlertBox.createSimpleAlert(Messages.getMessage(2201), Messages.formatMessage(4308, displayName), -1, -1, null, 0);
         alert.startTimeout(5, null, null);
      } else {
         // When offline, the screen and both names are packed into one deferred action that runs
         // after connecting.
         SyncManager.runWhenConnected(new DeferredAction(108, new Object[]{this, name, displayName}), null);
      }

   }

   /**
    * target 0 writes to the name and target 1 to the phone number. Any other value leaves recipient null and maxLength
    * 0.
    */
   private void showMessageBox(byte target, PhoneContact contact) {
      // These three command ids go to the text box. 1058 is also kept from refreshing below.
      int[] commands = new int[]{1053, 1035, 1058};
      String recipient = null;
      int maxLength = 0;
      switch(target) {
      case 0:
         recipient = PhoneContact.nameOrNull(contact);
         maxLength = 400;
         break;
      case 1:
         recipient = contact.getPhoneNumber();
         maxLength = 140;
         break;
      }

      // The target goes in the third slot as a Byte. The first and last slots start null.
      Object[] args = new Object[]{null, recipient, new Byte(target), null};
      MenuList form = (MenuList)FormDialogs.showTextBox(commands, Messages.formatMessage(4053, recipient), "", maxLength, 32, args);
      // A null result leaves nothing to configure, so addNoRefreshKeys runs only on a real form.
      if (form != null) {
         form.addNoRefreshKeys(new int[]{1058});
      }

   }

   public void invoke(Object event) {
      // Event 1 shows a hint with the contact count. The -1 removes the root row, so 5 rows give
      // "(4)". The hint appears only for DNS prefixes starting "qn" or "dev".
      if (event instanceof Integer && (Integer)event == 1) {
         // dnsPrefix must be non-null here, as startsWith is called on it directly.
         if (SyncManager.dnsPrefix.startsWith("qn") || SyncManager.dnsPrefix.startsWith("dev")) {
            HomeScreen.getInstance().showHint(this, Messages.getMessage(1125) + " (" + (super.panel.getCount() - 1) + ")");
         }
      } else if (event instanceof Boolean) {
         // A MenuList on top is closed and job 17 is scheduled. Otherwise the answer is dropped.
         Screen screen = super.panel.getRoot();
         if (screen instanceof MenuList) {
            screen.activateLinkedTarget();
            if ((Boolean)event) {
               // The mapping is inverted: the true option posts 0 and the false option posts 1.
               EventDispatcher.scheduleJob(17, 10L, new Integer(0));
            } else {
               EventDispatcher.scheduleJob(17, 10L, new Integer(1));
            }
         }
      }

   }

   /**
    * The panel must be created before the listener, selection and commands are set up on it.
    * initialSelection 1 skips the root row.
    */
   public ContactListScreen(Screen parent) {
      super(parent);
      super.panel = new ListSelectionView(this, null);
      super.panel.setListener(this);
      super.panel.cyclic = false;
      // onPause and onRefresh both run before the bindings are added.
      this.onPause();
      super.panel.firstIndex = 1;
      this.onRefresh();
      this.addPrimaryBinding(1050);
      this.addPrimaryBinding(1051);
      this.addPrimaryBinding(1067);
      this.addPrimaryBinding(1003);
      this.addPrimaryBinding(1007);
      this.addPrimaryBinding(1000);
      // The fully set up panel is attached last.
      this.attachToParent(super.panel);
   }
}
