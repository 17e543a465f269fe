package unnamed;

import java.util.Vector;

/**
 * The IM accounts tab of the home screen (HomeScreen.getAccountsPanel): one row per IM account
 * (Account), each followed by its buddies (ContactEntry) unless compact mode lists the accounts
 * alone. Rows are rebuilt from Account.getAll() whenever an account, a buddy or a state changes.
 * Menus are popups of ids ("cells"): command ids for the selected row, or service types (whose
 * labels are the service names) when a new account is added.
 */
public class AccountListScreen extends BaseHandler {
   public int itemFont = Screen.LABEL_FONT;
   private boolean compact;
   /** The row the open popup acts on: an Account, a ContactEntry, or null for the panel itself. */
   private Object cellTarget;

   public AccountListScreen(Screen parent) {
      super(parent);
      super.panel = new ListSelectionView(this, null);
      // Accounts and buddies do not compare with each other, so the rows keep the order given.
      super.panel.setSorted(false);
      // Compact mode starts from the saved settings flag.
      this.compact = SaveStore.getBitFlag((short)9, (byte)2);
      this.onRefresh();
      this.addPrimaryBinding(1003);
      this.addPrimaryBinding(1067);
      this.addPrimaryBinding(1007);
      this.addPrimaryBinding(1000);
      this.attachToParent(super.panel);
   }

   /**
    * Rebuilds the rows. With keepSelection the selected account or buddy stays selected.
    */
   public void loadItems(boolean keepSelection) {
      // Taken before setItems replaces the rows.
      Object selected = keepSelection ? super.panel.getSelectedValue() : null;
      Account[] accounts = Account.getAll();
      // Accounts sort by service rank, then by title, so rows follow Account.ORDER.
      sort(accounts);
      Vector rows = new Vector();

      for(int i = 0; i < accounts.length; ++i) {
         rows.addElement(new TextItem(accounts[i], this.itemFont, this.itemFont));
         if (!this.compact) {
            ContactEntry[] buddies = accounts[i].getChats();
            sort(buddies);

            for(int j = 0; j < buddies.length; ++j) {
               rows.addElement(new TextItem(buddies[j], this.itemFont, this.itemFont));
            }
         }
      }

      super.panel.setItems(rows);
      if (selected != null) {
         super.panel.selectObject(selected);
      }

      this.register();
   }

   private static void sort(Sortable[] values) {
      // Insertion sort: it swaps only on a strictly positive compareTo, so equal items keep their
      // input order.
      for(int i = 1; i < values.length; ++i) {
         for(int j = i; j > 0 && values[j - 1].compareTo(values[j]) > 0; --j) {
            Sortable value = values[j];
            values[j] = values[j - 1];
            values[j - 1] = value;
         }
      }
   }

   /**
    * An account or one of its buddies was added, removed or changed state.
    */
   public void refreshCells(Account account, ContactEntry buddy) {
      // The arguments are not used; every change rebuilds all rows and keeps the selection.
      this.loadItems(true);
   }

   public void removeItem(Account account) {
      this.loadItems(true);
   }

   public void applyResult(Account account, ContactEntry buddy) {
      this.loadItems(true);
   }

   /**
    * Lists the account (after it was added or changed) and selects it.
    */
   public void setItem(Account account) {
      // The old selection is dropped so that the given account ends up selected.
      this.loadItems(false);
      super.panel.selectObject(account);
   }

   public void setCompactMode(boolean compact) {
      this.compact = compact;
      this.loadItems(true);
   }

   /**
    * Shows a popup of ids for target (see the class comment); the choice comes back to handleKey.
    */
   public void showCellList(Object target, Vector cells) {
      this.cellTarget = target;
      // Without a titled target, the popup gets the general title message.
      String title = target instanceof Titled ? ((Titled)target).getTitle() : Messages.getMessage(2013);
      App.getInstance().showOptions(cells, title);
   }

   /**
    * Runs command cell on an account that is signed in; DeferredAction 102 runs it once the account
    * has come online.
    */
   public void applyCellAction(int cell, Account account) {
      switch(cell) {
      case 1094:
         this.getRoot().attachToParent(new EmailEntryForm(this, account));
         break;
      case 1097:
         this.showDetails(account);
      }

   }

   /**
    * An account's service, address, state and number of buddies.
    */
   public void showDetails(Account account) {
      String state = account.getSubtitle();
      String text = Messages.getMessage(3034) + SyncManager.describeStatus(account.serviceType) + "\n" + account.info.name
         + (state != null ? "\n" + state : "") + "\n" + account.getChats().length;
      AlertBox.createAlertOriented(Messages.getMessage(2013), text, 1034, -1, null, 2, Account.serviceIndexOf(account.serviceType));
   }

   /**
    * Runs cell on account now when it is signed in, otherwise once it is (connecting first).
    */
   private void whenOnline(int cell, Account account) {
      // Runs at once only when the platform is active and the status is 2; otherwise action 103
      // carries no cell, while 102 carries it.
      if (PlatformSupport.isActive() && account.getStatus() == 2) {
         this.applyCellAction(cell, account);
      } else if (cell == 1097) {
         SyncManager.runWhenConnected(new DeferredAction(103, new Object[]{this, account}), account);
      } else {
         SyncManager.runWhenConnected(new DeferredAction(102, new Object[]{this, account, new Integer(cell)}), account);
      }

   }

   /**
    * Opens a chat with the buddy, reusing an open one-to-one chat.
    */
   public void startChat(Account account, ContactEntry buddy) {
      Conversation chat = Conversation.findOneToOne(account, buddy);
      // A new chat gets the buddy and an invite; an existing one is only brought forward.
      if (chat == null) {
         chat = Conversation.getOrCreate(account, (byte)-1, false);
         chat.addParticipant(buddy);
         SyncManager.sendChatInvite(chat);
      }

      AlertManager.addOrSelectThread(chat);
      // selects the chat's tab
      HomeScreen.getInstance().selectChat(chat);
   }

   private static Vector ids(int[] values) {
      Vector v = new Vector();

      for(int i = 0; i < values.length; ++i) {
         v.addElement(new Integer(values[i]));
      }

      return v;
   }

   /**
    * FIRE: a buddy opens its chat, an account its menu; on an empty list the user is offered to add
    * an account.
    */
   public boolean handleFire() {
      if (super.handleFire()) {
         return true;
      }

      Object selected = super.panel.getSelectedValue();
      if (selected instanceof ContactEntry) {
         this.startChat(((ContactEntry)selected).account, (ContactEntry)selected);
      } else if (selected == null) {
         // The deferred action carries the ORDER ids, the same list showItemMenu offers when no
         // row is selected.
         AlertBox.createIconAlert(Messages.getMessage(2013), Messages.getMenuItem(1094) + "?", 1034, 1035,
            new DeferredAction(28, new Object[]{this, ids(Account.ORDER)}), 3);
      } else {
         this.showItemMenu();
      }

      return true;
   }

   private void showItemMenu() {
      Object selected = super.panel.getSelectedValue();
      if (selected instanceof Account) {
         Account account = (Account)selected;
         int status = account.getStatus();
         // The first entry depends on status: 1051 while the account is at status 2, 1050
         // otherwise.
         this.showCellList(account, ids(new int[]{status == 2 ? 1051 : 1050, 1094, 1092, 1097, 1039}));
      } else if (selected instanceof ContactEntry) {
         this.showCellList(selected, ids(new int[]{1055, 1039}));
      } else {
         this.showCellList(null, ids(Account.ORDER));
      }

   }

   public boolean handleKey(int key) {
      if (super.handleKey(key)) {
         return true;
      }

      Object target = this.cellTarget;
      // Cleared before use, so a popup's target applies to one key only.
      this.cellTarget = null;
      if (target == null) {
         Object selected = super.panel.getSelectedValue();
         // Commands from the soft keys act on the selected row.
         if (key == 1055 || key == 1050 || key == 1051 || key == 1092 || key == 1097 || key == 1039) {
            target = selected;
         }
      }

      Account account = target instanceof Account ? (Account)target : null;
      ContactEntry buddy = target instanceof ContactEntry ? (ContactEntry)target : null;
      // Ids 1 to 11 are service types from a popup built from Account.ORDER; the command ids here
      // are all 1000 or more, so the two ranges never meet.
      if (key >= 1 && key <= 11) {
         // A service type from the popup: a new account of that service.
         this.getRoot().attachToParent(EmailAccountDialog.forType(this, (byte)key));
         return true;
      }

      switch(key) {
      case 1000:
         EventDispatcher.scheduleJob(2, 10L, null);
         break;
      case 1003:
         this.showCellList(null, ids(new int[]{1094}));
         break;
      case 1007:
         this.getRoot().attachToParent(new SettingsScreen(this));
         break;
      case 1020:
         this.showItemMenu();
         break;
      case 1067:
         AlertManager.showProfileForm(this);
         break;
      case 1094:
         if (account != null) {
            this.whenOnline(1094, account);
         } else {
            this.showCellList(null, ids(Account.ORDER));
         }
         break;
      case 1050:
         if (account != null) {
            SyncManager.runWhenConnected(new DeferredAction(101, this), account);
         }
         break;
      case 1051:
         if (account != null) {
            SyncManager.acknowledgeBeam(account);
         }
         break;
      case 1092:
         if (account != null) {
            this.getRoot().attachToParent(EmailAccountDialog.forAccount(this, account));
         }
         break;
      case 1097:
         if (account != null) {
            this.whenOnline(1097, account);
         }
         break;
      case 1039:
         if (account != null) {
            // Removal is confirmed first; the deferred action carries the account, or the buddy
            // with its account.
            AlertBox.createIconAlert(Messages.getMenuItem(1039), account.info.name, 1034, 1035, new DeferredAction(7, account), 3);
         } else if (buddy != null) {
            AlertBox.createIconAlert(Messages.getMenuItem(1039), buddy.getTitle(), 1034, 1035, new DeferredAction(5, new Object[]{buddy.account, buddy}), 3);
         }
         break;
      case 1055:
         if (buddy != null) {
            this.startChat(buddy.account, buddy);
         }
         break;
      default:
         // Unhandled keys return false so the caller may handle them.
         return false;
      }

      return true;
   }
}
