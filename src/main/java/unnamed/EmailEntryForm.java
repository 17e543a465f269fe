/*
 * Asks for a contact address for one account. On key 1034 it either alerts that the address is
 * already among the account's chats, or sends it through SyncManager and shows a confirmation
 * alert. Key 1035 only calls activateLinkedTarget.
 */
package unnamed;

public class EmailEntryForm extends MenuList {
  private Object textField;
  
  private Account account;
  
  public EmailEntryForm(Screen parent, Account account) {
    super(parent, 2124);
    this.account = account;
    setText(Messages.formatMessage(3092, new StringBuffer(String.valueOf(account.info.name)).append(" ").append(SyncManager.describeStatus(account.serviceType)).toString()));
    this.textField = FormBuilder.addTextFieldItemWithoutHint(this, "", null, 32, 128, true);
    addBindings(1034, 1035);
    this.shortcutKey = 1034;
  }
  
  public boolean handleKey(int keyCode) {
    if (keyCode == 1034) {
      // Lowercased before trimming and comparison, so matching ignores case.
      String address = FormBuilder.getItemText(this.textField).toLowerCase();
      // Empty or blank input is swallowed and the form stays open.
      if (StringUtils.isEmpty(address.trim()))
        return true; 
      address = address.trim();
      if (address.indexOf("@") == -1 && this.account.serviceType == 3)
        address = new StringBuffer(String.valueOf(address)).append("@hotmail.com").toString(); 
      boolean alreadyAdded = false;
      ContactEntry[] buddies = this.account.getChats();
      for (int i = 0; i < buddies.length; i++) {
        // Stops at the first chat whose name matches ignoring case. With no chats, the address
        // always counts as new.
        alreadyAdded = address.toLowerCase().equals(buddies[i].name.toLowerCase());
        if (alreadyAdded)
          break; 
      } 
      if (alreadyAdded) {
        String message = Messages.formatMessage(3094, address, this.account.info.name, SyncManager.describeStatus(this.account.serviceType));
        AlertBox.createAlertOriented(Messages.getMessage(2132), message, 1034, -1, null, 4, Account.serviceIndexOf(this.account.serviceType));
      } else {
        activateLinkedTarget();
        SyncManager.sendBeamWithText(this.account, address, (byte)1);
        String message = Messages.formatMessage(3093, address, new StringBuffer(String.valueOf(this.account.info.name)).append(" ").append(SyncManager.describeStatus(this.account.serviceType)).toString());
        AlertBox.createAlertOriented(Messages.getMessage(2131), message, 1034, -1, null, 4, Account.serviceIndexOf(this.account.serviceType));
      } 
      return true;
    } 
    if (keyCode == 1035) {
      activateLinkedTarget();
      return true;
    } 
    return super.handleKey(keyCode);
  }
}
