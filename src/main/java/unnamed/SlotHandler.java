package unnamed;

public class SlotHandler implements Callback {
  public static SlotHandler INSTANCE = new SlotHandler();

  public void invoke(Object args) {
    // args is an Object[] holding a PhoneContact, then a Boolean.
    PhoneContact contact = (PhoneContact)((Object[])args)[0];
    if (!(Boolean)((Object[])args)[1]) {
      int index = HomeScreen.getContactsPanel().indexOfItem(contact);
      // Position -1 leaves the positions untouched. Otherwise slot 1 gets position minus one.
      if (index != -1) {
        contact.getPositions()[0] = index;
        if (contact.getPositions().length > 1) {
          contact.getPositions()[1] = index - 1;
        }
      }
    } else {
      HomeScreen.getContactsPanel().addContact(contact, false);
    }
  }
}
