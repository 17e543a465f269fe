package unnamed;

public class EmailEntryForm extends MenuList {
  private Object textField;
  
  private Account peer;
  
  public EmailEntryForm(Screen f, Account c) {
    super(f, 2124);
    this.peer = c;
    setText(Messages.formatMessage(3092, new StringBuffer(String.valueOf(c.info.name)).append(" ").append(SyncManager.describeStatus(c.serviceType)).toString()));
    this.textField = FormBuilder.addTextFieldItemWithoutLabel(this, "", null, 32, 128, true);
    addBindings(1034, 1035);
    this.shortcutKey = 1034;
  }
  
  public boolean handleKey(int keyCode) {
    if (keyCode == 1034) {
      String name = FormBuilder.getItemText(this.textField).toLowerCase();
      // Empty or blank input is swallowed and the form stays open.
      if (StringUtils.isEmpty(name.trim()))
        return true; 
      name = name.trim();
      // On service type 3, a bare name gets the hotmail domain added.
      if (name.indexOf("@") == -1 && this.peer.serviceType == 3)
        name = new StringBuffer(String.valueOf(name)).append("@hotmail.com").toString(); 
      boolean alreadyAdded = false;
      ContactEntry[] users = this.peer.getChats();
      for (int i = 0; i < users.length; i++) {
        // The comparison ignores case; the input was already lowercased.
        alreadyAdded = name.toLowerCase().equals(users[i].name.toLowerCase());
        if (alreadyAdded)
          break; 
      } 
      if (alreadyAdded) {
        String message = Messages.formatMessage(3094, name, this.peer.info.name, SyncManager.describeStatus(this.peer.serviceType));
        AlertBox.createAlertOriented(Messages.getMessage(2132), message, 1034, -1, null, 4, Account.serviceIndexOf(this.peer.serviceType));
      } else {
        // The form closes before sending, so the confirmation alert appears over the previous
        // screen.
        activateLinkedTarget();
        SyncManager.sendBeamWithText(this.peer, name, (byte)1);
        String message = Messages.formatMessage(3093, name, new StringBuffer(String.valueOf(this.peer.info.name)).append(" ").append(SyncManager.describeStatus(this.peer.serviceType)).toString());
        AlertBox.createAlertOriented(Messages.getMessage(2131), message, 1034, -1, null, 4, Account.serviceIndexOf(this.peer.serviceType));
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
