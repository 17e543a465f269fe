/*
 * Runs scheduled jobs by integer task key and drives a contact import, plus contact deletion and
 * change sync. runJobNow maps each key to a UI, sync or platform action, and runBatch feeds it
 * several keys through one job. The import is a fixed sequence: scanItems reads the device contact
 * list into items, filterItems turns those entries into unique PhoneContact objects, and
 * storeItems saves them in batches, with importContacts choosing the steps and showStatusDialog
 * reporting the result. The import state lives in static fields (items, running, processing,
 * cancelled, progressDialog, contactList), and reset clears most of it after every outcome.
 * setEnabled cancels queued jobs except those with kept keys.
 */
package unnamed;

import com.dalsatix.main.DalsaTix;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class EventDispatcher {
   // Jobs that are not cancelled when the dispatcher gets disabled.
   private static final int[] keptJobKeys = new int[] {2, 38, 33};
   /**
    * Changed only through enqueue and dequeue; setEnabled reads it while holding
    * ScheduledJob.lock.
    */
   private static Vector jobQueue = new Vector();
   private static boolean enabled = true;
   /**
    * Holds raw contact-list entries after scanItems and PhoneContact objects after filterItems;
    * null when no import is active.
    */
   public static Vector items;
   /**
    * Contact-list handle opened by scanItems, needed by filterItems to read entries, and closed
    * and nulled by reset.
    */
   private static Object contactList;
   /**
    * Set by cancel and polled inside the scan, filter and store loops, which clean up themselves
    * when they see it.
    */
   private static boolean cancelled;
   /**
    * Count of contacts stored in the current import, zeroed at scan start and reduced when saves
    * fall short or the store is cancelled.
    */
   public static int itemCount;
   private static AlertBox progressDialog;
   /**
    * True from the start of scanItems until reset, which blocks a second import from starting.
    */
   private static boolean running;
   /**
    * Guards filterItems against re-entry and is cleared in its finally block.
    */
   private static boolean processing;
   private static boolean importOffered;

   /**
    * One-shot job (period -1, no Runnable); the key selects the branch in runJobNow.
    */
   public static ScheduledJob scheduleJob(int taskKey, long delay, Object payload) {
      return createJob(taskKey, null, delay, -1L, payload);
   }

   /**
    * Packs the keys and payloads into a two-element array under key 1, which runBatch unpacks;
    * payloads must be at least as long as taskKeys.
    */
   public static ScheduledJob scheduleBatch(int[] taskKeys, long delay, Object[] payloads) {
      return createJob(1, null, delay, -1L, new Object[]{taskKeys, payloads});
   }

   public static ScheduledJob createJob(int taskKey, Runnable runnable, long delay, long period, Object payload) {
      ScheduledJob job = new ScheduledJob(taskKey, runnable, payload, delay, period);
      ScheduledJob.scheduleJob(job, false);
      return job;
   }

   /**
    * Keys 0 and 15 do nothing, and keys 4, 13, 14, 19, 41 or any other unlisted key are only
    * logged at level 5.
    */
   public static void runJobNow(ScheduledJob job) {
      switch(job.getTaskKey()) {
      case 0:
      case 15:
         break;
      case 1:
         runBatch(job);
         break;
      case 2:
         // The alert appears only if App was shown, but shutdown runs in both cases.
         if (App.wasShown()) {
            AlertBox.createAlertFromResources(-1, 3045, -1, -1, null, 0, -1);
         }

         PlatformSupport.shutdown();
         break;
      case 3:
         AlertBox alert = (AlertBox)job.getPayload();
         // Closing and firing the callback happen only for an open alert, while startTimeout(0,
         // ...) runs either way.
         if (!alert.closed) {
            alert.close(false);
            alert.fireCallback();
         }

         alert.startTimeout(0, null, null);
         break;
      case 5:
         deleteContacts(job.getPayload());
         break;
      case 6:
         if (SyncManager.awaitingCall) {
            SyncManager.awaitingCall = false;
            AlertManager.dismissAlert();
            AlertBox.createSimpleAlert(Messages.getMessage(4312), Messages.getMessage(4313), -1, -1, null, 0);
         }
         break;
      case 7:
         // Payload array layout is [menu, removable, title, text].
         MenuList menu = (MenuList)job.getPayloadArray()[0];
         Object removable = job.getPayloadArray()[1];
         String title = job.getPayloadString(2);
         String text = job.getPayloadString(3);
         if (removable != null) {
            // Reschedules the same payload as key 8 after 100 ms, so case 8 focuses element 1 in
            // the menu after the alert below has been created.
            scheduleJob(8, 100L, job.getPayload());
         }

         AlertBox.createSimpleAlert(title, text, 1034, -1, null, 2);
         break;
      case 8:
         FormBuilder.focusItem((MenuList)job.getPayloadArray()[0], job.getPayloadArray()[1]);
         break;
      case 9:
         SyncManager.fetchCountriesList();
         ((DeferredAction)job.getPayload()).handleCommand(1034);
         break;
      case 10:
         Hashtable countryData = (Hashtable)((DeferredAction)job.getPayload()).getPayload();
         SyncManager.fetchCitiesFor((String)countryData.get(DeferredAction.KEY_COUNTRY_ID));
         ((DeferredAction)job.getPayload()).handleCommand(1034);
         break;
      case 11:
         RegisterScreen registerScreen = RegisterScreen.getInstance(null);
         // The phone prefix stored in the deferred action's table is prepended to the entered
         // number before the existence check.
         String phonePrefix = (String)((Hashtable)((DeferredAction)job.getPayload()).getPayload()).get(DeferredAction.KEY_PHONE_PREFIX);
         String[] userCheck = SyncManager.checkUserExists(registerScreen.getUserName(), phonePrefix + registerScreen.getPhoneNumber());
         registerScreen.onUserCheckResponse(userCheck);
         break;
      case 12:
         String[] registration = (String[])job.getPayload();
         // The payload must hold at least eight strings; the server response replaces the array
         // and goes to onRegisterResponse.
         registration = SyncManager.registerUser(registration[0], registration[1], registration[2], registration[3], registration[4], registration[5], registration[6], registration[7]);
         RegisterScreen.getInstance(null).onRegisterResponse(registration);
         break;
      case 16:
         SyncManager.handleAction(4);
         break;
      case 17:
         importContacts(job.getPayload());
         break;
      case 18:
         String key = job.getPayloadString(0);
         // Payload array layout is [String key, Boolean flag].
         boolean flag = ((Boolean)job.getPayloadArray()[1]).booleanValue();
         if (SyncManager.activeTask != null) {
            // The index is relative to serverBaseIndex and must fall inside serverHosts.
            SyncManager.activeTask.queueMessage(key, (String)SyncManager.serverHosts.elementAt(SyncManager.currentServerIndex - SyncManager.serverBaseIndex), flag);
         }
         break;
      case 20:
         SyncManager.sendCurrentRequest();
         break;
      case 21:
         SyncManager.sendPair("eqo_service", "false");
         break;
      case 22:
         SyncManager.sendAuth(((Boolean)job.getPayload()).booleanValue());
         break;
      case 23:
         PlatformSupport.processPending();
         break;
      case 24:
         PlatformSupport.onSessionClosed(job.getPayload());
         break;
      case 25:
         flushContactChanges();
         AlertManager.maybeOfferImport();
         break;
      case 26:
         Vector texts = (Vector)job.getPayload();

         // Each string is sent on its own, in vector order.
         for(int i = 0; i < texts.size(); ++i) {
            SyncManager.sendRawText((String)texts.elementAt(i));
         }
         break;
      case 27:
         SyncManager.flushBatch();
         break;
      case 28:
         if (PlatformSupport.isActive()) {
            // Action 44 is attached only when the platform is active; otherwise nothing is shown.
            DeferredAction confirmAction = new DeferredAction(44, null);
            AlertBox.createIconAlert(null, Messages.getMessage(3024), 1034, 1035, confirmAction, 3);
         }
         break;
      case 29:
         ContactUtil.flushContacts();
         break;
      case 30:
         SignInJob.fetchTask(job.getPayload());
         break;
      case 31:
         if (SyncManager.activeTask != null) {
            SyncManager.activeTask.flush();
         }
         break;
      case 32:
         // Session close and timeout scheduling are null-checked separately, so either can run
         // without the other.
         if (SyncManager.session != null) {
            SyncManager.session.close();
         }

         if (SyncManager.activeTask != null) {
            SyncManager.activeTask.scheduleTimeout();
         }
         break;
      case 33:
         ((AlertBox)job.getPayload()).onTick();
         break;
      case 34:
         SyncManager.loadContactsFromDb();
         break;
      case 35:
         SyncManager.loadContactsCache();
         break;
      case 36:
         PlatformSupport.tryStartLogin();
         break;
      case 37:
         PlatformSupport.loadRmsSettings();
         break;
      case 38:
         DalsaTix.requestExit();
         break;
      case 39:
         String number = (String)job.getPayload();
         SyncManager.sendTelCall(number);
         break;
      case 40:
         // A null payload triggers a sync, a Vector is sent in batches, and any other payload type
         // is ignored.
         if (job.getPayload() == null) {
            SyncManager.syncIfConnected();
         } else if (job.getPayload() instanceof Vector) {
            SyncManager.sendVectorBatches((Vector)job.getPayload());
         }
         break;
      case 42:
         StatusBar.tick();
         break;
      case 43:
         PlatformSupport.onTimerFired(job);
         break;
      case 44:
         ((ScrollPanel)job.getPayload()).toggle();
         break;
      case 45:
         ListSelectionView listView = (ListSelectionView)job.getPayload();
         listView.reset();
         break;
      default:
         StringUtils.log(5, "CommonCode.runJobNow: jobID unknown = " + job.getTaskKey());
      }

   }

   /**
    * Reuses the same job object, overwriting its key and payload for each entry, so afterwards the
    * job carries the last pair. For example, keys {20, 27} with null payloads call
    * sendCurrentRequest and then flushBatch, and a nested key 1 would recurse.
    */
   private static void runBatch(ScheduledJob job) {
      int[] taskKeys = (int[])job.getPayloadArray()[0];
      Object[] payloads = (Object[])job.getPayloadArray()[1];

      for(int i = 0; i < taskKeys.length; ++i) {
         job.setTaskKey(taskKeys[i]);
         job.setPayload(payloads[i]);
         runJobNow(job);
      }

   }

   public static void setEnabled(boolean value) {
      // Re-enabling only sets the flag; cancelling happens only on the change to disabled.
      if (enabled != value) {
         synchronized(ScheduledJob.lock) {
            enabled = value;
            if (!enabled) {
               // Iterates over a copy so the loop does not depend on jobQueue staying unchanged
               // while jobs are cancelled.
               Vector snapshot = new Vector();

               int i;
               for(i = 0; i < jobQueue.size(); ++i) {
                  snapshot.addElement(jobQueue.elementAt(i));
               }

               for(i = 0; i < snapshot.size(); ++i) {
                  ScheduledJob job = (ScheduledJob)snapshot.elementAt(i);
                  // For example, a queue holding keys 2, 20 and 33 loses only the job with key 20.
                  if (!isJobAllowed(job.getTaskKey())) {
                     job.cancel();
                  }
               }

               ScheduledJob.noOp();
            }
         }
      }
   }

   public static boolean isEnabled() {
      return enabled;
   }

   /**
    * Only keys in keptJobKeys survive disabling the dispatcher.
    */
   public static boolean isJobAllowed(int taskKey) {
      for(int i = 0; i < keptJobKeys.length; ++i) {
         if (keptJobKeys[i] == taskKey) {
            return true;
         }
      }

      return false;
   }

   /**
    * A null or 0 mode scans, filters and stores; mode 1 scans, filters and shows a selection list;
    * mode 2 stores items left by an earlier call; any other mode only sets the bit flag.
    */
   public static void importContacts(Object mode) {
      SaveStore.setBitFlag((short)11, (byte)0, true);
      Integer modeValue = (Integer)mode;
      int action = 0;
      if (modeValue != null) {
         action = modeValue;
      }

      int status;
      if (action == 0 || action == 1) {
         // Returns silently here, whereas scanItems would report status 2.
         if (running) {
            return;
         }

         status = scanItems();
         if (status != 1) {
            showStatusDialog(status, action);
            return;
         }

         status = filterItems(null);
         if (status != 1) {
            showStatusDialog(status, action);
            return;
         }
      }

      if (action == 1) {
         // The title is formatted with the number of contacts left after filtering, and input goes
         // to DeferredAction 45.
         ListSelectionView listView = new ListSelectionView(HomeScreen.getContactsPanel(), Messages.formatMessage(3040, "" + items.size()));
         listView.setActivated(true);
         listView.cyclic = true;
         listView.shortcutKey = 1034;
         listView.setMultiSelect(true);
         listView.addBindings(1034, 1109);
         listView.addBindings(-1, 1110);
         listView.addBindings(-1, 1035);
         listView.setInputHandler(new DeferredAction(45, listView));
         listView.setTypeAheadEnabled(true);
         Vector toggleItems = new Vector();

         for(int i = 0; i < items.size(); ++i) {
            // Each contact is wrapped as a ToggleItem using the label font for both fonts.
            toggleItems.addElement(new ToggleItem(items.elementAt(i), Screen.LABEL_FONT, Screen.LABEL_FONT));
         }

         listView.addItems(toggleItems, true);
         HomeScreen.getContactsPanel().getRoot().attachToParent(listView);
      } else if (action == 0 || action == 2) {
         // For mode 2, filterItems inside storeItems passes an already filtered PhoneContact list
         // unchanged. If no scan is running it returns 0, storeItems resets and returns 0, and
         // showStatusDialog then shows nothing.
         showStatusDialog(storeItems(), action);
      }

   }

   /**
    * Maps an import status to title, message, soft keys and optional action. Status 2 and unknown
    * codes show nothing, and status 3 reports the phone book limit.
    */
   private static void showStatusDialog(int status, int mode) {
      DeferredAction action = null;
      String title = null;
      String message = null;
      int leftKey = -1;
      int rightKey = -1;
      switch(status) {
      case 1:
         title = Messages.getMessage(4204);
         message = Messages.formatMessage(4205, "" + itemCount);
         if (itemCount > 0) {
            // After a successful store with flagged contacts, a bit flag is set and, when active,
            // message 3024 plus action 44 are added on the right key.
            Vector flagged = SyncManager.getContactsByFlags(6);
            if (flagged != null && flagged.size() > 0) {
               SaveStore.setBitFlag((short)10, (byte)2, true);
               if (PlatformSupport.isActive()) {
                  message = message + "\n" + Messages.getMessage(3024);
                  action = new DeferredAction(44, null);
                  rightKey = 1035;
               }
            }
         }

         leftKey = 1034;
         break;
      case 2:
      default:
         break;
      case 3:
         title = Messages.getMessage(2224);
         message = Messages.formatMessage(4208, Integer.toString(PhoneBookStore.getMaxEntries()));
         break;
      case 5:
      case 6:
         // Statuses 5 and 6 stay silent when contacts already exist; otherwise they get title 4207
         // and fall into case 4, which, with no contacts, offers action 17 on keys 1021 and 1022.
         if (SyncManager.contactsById.size() != 0) {
            break;
         }

         title = Messages.getMessage(4207);
      case 4:
         SaveStore.setBitFlag((short)11, (byte)0, true);
         if (SyncManager.contactsById.size() == 0) {
            action = new DeferredAction(17, null);
            message = Messages.getMessage(4206);
            leftKey = 1021;
            rightKey = 1022;
         } else if (mode == 2) {
            title = Messages.getMessage(4204);
            message = Messages.formatMessage(4205, "" + itemCount);
         } else {
            message = Messages.getMessage(4211);
         }
      }

      // An alert appears only when there is some text, using style 3 when an action is attached
      // and 0 otherwise.
      if (!StringUtils.isEmpty(title) || !StringUtils.isEmpty(message)) {
         AlertBox.createIconAlert(title, message, leftKey, rightKey, action, action == null ? 0 : 3);
      }

   }

   // Status codes: 1 ok, 2 busy, 4 nothing found, 5 cancelled, 6 contact list unavailable.
   private static int scanItems() {
      if (running) {
         return 2;
      } else {
         // Clears any leftovers from an earlier run before the new scan state is set.
         reset();
         cancelled = false;
         itemCount = 0;
         running = true;
         // The progress dialog opens before the list is opened, so each failure path below closes
         // it through reset.
         progressDialog = AlertBox.createAlertFromResources(-1, 4210, 1036, -1, new DeferredAction(24, null), 0, -1);
         contactList = ContactUtil.openContactList();
         if (contactList == null) {
            reset();
            return 6;
         } else {
            Enumeration contacts = ContactUtil.listContacts(contactList);
            if (contacts == null) {
               reset();
               return 6;
            } else {
               while(contacts.hasMoreElements()) {
                  // Created lazily, so an empty enumeration leaves items null and leads to status
                  // 4.
                  if (items == null) {
                     items = new Vector();
                  }

                  Object entry = contacts.nextElement();
                  items.addElement(entry);
                  // Cancel is checked after each entry is appended, so it takes effect between
                  // entries.
                  if (cancelled) {
                     reset();
                     return 5;
                  }
               }

               System.gc();
               if (items != null && items.size() != 0) {
                  return 1;
               } else {
                  reset();
                  return 4;
               }
            }
         }
      }
   }

   private static void releaseProgressDialog() {
      if (progressDialog != null) {
         progressDialog.close(false);
      }

      progressDialog = null;
   }

   /**
    * Leaves itemCount and processing untouched; processing is cleared by filterItems itself.
    */
   public static void reset() {
      ContactUtil.closeContactList(contactList);
      contactList = null;
      if (items != null) {
         items.removeAllElements();
         items = null;
      }

      releaseProgressDialog();
      cancelled = false;
      running = false;
   }

   /**
    * Only sets the flag; the running loop performs reset at its next check.
    */
   public static void cancel() {
      cancelled = true;
   }

   /**
    * Returns 0 if no scan is running and 2 if a filter is already in progress. If the first item
    * is already a PhoneContact the list counts as filtered and is passed as is. Otherwise items that
    * are null, already listed, or duplicates by phone number key are dropped. The key check covers
    * existing contacts and earlier items in this pass.
    */
   private static int filterItems(AlertBox progress) {
      if (!running) {
         return 0;
      } else if (processing) {
         return 2;
      } else if (items != null && items.size() != 0) {
         if (items.elementAt(0) instanceof PhoneContact) {
            releaseProgressDialog();
            return 1;
         } else {
            // Reopens the progress dialog only if no dialog is still open at this point.
            if (progressDialog == null) {
               progressDialog = AlertBox.createAlertFromResources(-1, 4210, 1036, -1, new DeferredAction(24, null), 0, -1);
            }

            Hashtable knownKeys = null;
            Hashtable listedContacts = null;
            processing = true;

            try {
               // Capacity is sized to the entry count, since at most one key per entry is added.
               knownKeys = new Hashtable(items.size());
               indexItems(knownKeys);
               listedContacts = ContactUtil.readAllContacts();
               Vector unique = new Vector();

               for(int i = 0; i < items.size(); ++i) {
                  if (cancelled) {
                     reset();
                     return 5;
                  }

                  // The progress dialog is updated only when the caller passes one; storeItems
                  // passes null.
                  PhoneContact contact = ContactUtil.readContact(items.elementAt(i), contactList);
                  if (progress != null) {
                     progress.setProgress(i + 1);
                  }

                  if (contact != null && !ContactUtil.isContactListed(contact, listedContacts)) {
                     if (!StringUtils.isEmpty(contact.getPhoneNumber())) {
                        // When a phone number exists, it replaces the contact's name.
                        contact.setName(contact.getPhoneNumber());
                     }

                     // The new contact's key is stored so later items with the same number are
                     // dropped. For example, with countryCode 49 and an earlier key "49123", an
                     // item normalizing to "123" gets alternate key "49123" and is skipped.
                     if (findDuplicate(knownKeys, contact, null) == null) {
                        unique.addElement(contact);
                        String key = keyOf(contact);
                        if (key != null) {
                           knownKeys.put(key, contact);
                        }
                     }
                  }
               }

               // items now holds PhoneContact objects, which is what the instanceof check above
               // detects on a later call.
               items = unique;
               if (items.size() == 0) {
                  reset();
                  return 4;
               }

               releaseProgressDialog();
               return 1;
            } finally {
               processing = false;
               if (progress != null) {
                  progress.close(false);
               }

               knownKeys.clear();
               knownKeys = null;
               listedContacts.clear();
               listedContacts = null;
            }
         }
      } else {
         reset();
         return 4;
      }
   }

   private static int storeItems() {
      // With 250 items this gives min(2, 1) = 1, so each contact is flushed on its own. With fewer
      // than 100 it gives 0, which a non-empty batch never equals, so everything is flushed at the
      // end.
      int batchSize = Math.min(items.size() / 100, 1);
      int status = filterItems(null);
      if (status == 2) {
         return status;
      } else if (status != 1) {
         reset();
         return status;
      } else {
         // The progress maximum is the number of filtered contacts.
         AlertBox progress = AlertBox.createAlertFromResources(4202, -1, 1036, -1, new DeferredAction(24, null), 3, items.size());
         progress.markClosed(false);
         progress.autoClose = true;

         try {
            // Selection mode stays on only while storing and is switched off in finally.
            HomeScreen.getContactsPanel().setSelectionMode(true);
            Vector batch = new Vector();

            for(int i = 0; i < items.size(); ++i) {
               if (cancelled) {
                  // Contacts added since the last flush are taken back out of contactsById and the
                  // count, while already flushed contacts stay saved.
                  itemCount -= batch.size();

                  for(int j = 0; j < batch.size(); ++j) {
                     SyncManager.contactsById.remove(((PhoneContact)batch.elementAt(j)).name);
                  }

                  return 5;
               }

               PhoneContact contact = (PhoneContact)items.elementAt(i);
               // The limit is checked before each contact is counted; the pending batch is
               // flushed, then status 3 reports the store as full.
               if (SyncManager.contactsById.size() >= PhoneBookStore.getMaxEntries()) {
                  flushBatch(batch, progress, itemCount - batch.size());
                  return 3;
               }

               ++itemCount;
               batch.addElement(contact);
               if (batch.size() == batchSize) {
                  int saved = flushBatch(batch, progress, itemCount - batch.size());
                  // Fewer saved than the batch size means the store is full, so the count is
                  // corrected and status 3 is returned.
                  if (saved < batchSize) {
                     itemCount -= batchSize - saved;
                     return 3;
                  }
               }

               // Each contact enters contactsById after any flush, so the cancel branch can remove
               // it by name.
               SyncManager.contactsById.put(contact.name, contact);
            }

            App.getLock().closeMenu(false);
            if (!progress.closed) {
               progress.cancelTimeout();
            }

            // The size is captured first because flushBatch empties the vector.
            int size = batch.size();
            int saved = flushBatch(batch, progress, itemCount - batch.size());
            if (saved < size) {
               itemCount -= size - saved;
               return 3;
            }

            SaveStore.setBitFlag((short)11, (byte)0, true);
            ContactUtil.resetState();
            return 1;
         } finally {
            // Every outcome, including statuses 3 and 5, ends the import and closes the progress
            // dialog.
            reset();
            HomeScreen.getContactsPanel().setSelectionMode(false);
            progress.close(false);
         }
      }
   }

   /**
    * offset is the count stored before this batch. For example, with offset 10 and a batch of 5 of
    * which 3 are saved, the last two are dropped, three contacts are added to the panel, and
    * progress becomes 13.
    */
   private static int flushBatch(Vector batch, AlertBox progress, int offset) {
      int saved = PhoneBookStore.saveAll(batch);

      // Drop the entries that could not be stored.
      while(saved != batch.size()) {
         batch.removeElementAt(batch.size() - 1);
      }

      HomeScreen.getContactsPanel().addContacts(batch);
      progress.setProgress(offset + batch.size());
      batch.removeAllElements();
      return saved;
   }

   /**
    * Existing contacts (flags 0) are keyed by normalized phone number. A later contact with the same key
    * replaces the earlier one.
    */
   public static void indexItems(Hashtable index) {
      Vector contacts = SyncManager.getContactsByFlags(0);

      // A null result from getContactsByFlags leaves the index unchanged.
      for(int i = 0; contacts != null && i < contacts.size(); ++i) {
         PhoneContact contact = (PhoneContact)contacts.elementAt(i);
         String key = keyOf(contact);
         if (key != null) {
            index.put(key, contact);
         }
      }

   }

   /**
    * Null for an empty phone number, so such contacts are never indexed or matched.
    */
   public static String keyOf(PhoneContact contact) {
      return StringUtils.isEmpty(contact.getPhoneNumber()) ? null : StringUtils.normalize(contact.getPhoneNumber());
   }

   /**
    * Looks up both the normalized phone number and its country-code variant. ignored lets a caller skip
    * the contact itself. An empty phone number always gives null.
    */
   public static PhoneContact findDuplicate(Hashtable index, PhoneContact contact, PhoneContact ignored) {
      // The exact normalized key is tried before the country-code variant, and a hit equal to
      // ignored falls through to the next key.
      Vector keys = new Vector();
      if (!StringUtils.isEmpty(contact.getPhoneNumber())) {
         keys.addElement(StringUtils.normalize(contact.getPhoneNumber()));
         String alternateKey = toggleCountryCode(contact.getPhoneNumber());
         if (!StringUtils.isEmpty(alternateKey)) {
            keys.addElement(alternateKey);
         }
      }

      for(int i = 0; i < keys.size(); ++i) {
         PhoneContact found = (PhoneContact)index.get(keys.elementAt(i));
         if (found != null && found != ignored) {
            return found;
         }
      }

      return null;
   }

   // Adds the country code if missing, strips it if present.
   public static String toggleCountryCode(String value) {
      if (StringUtils.isEmpty(value)) {
         // The empty result makes findDuplicate skip the alternate key.
         return "";
      } else {
         value = StringUtils.normalize(value);
         String prefix = "" + SyncManager.countryCode;
         // For example, with countryCode 49, "49170" becomes "170" and "170" becomes "49170".
         return value.startsWith(prefix) ? value.substring(prefix.length()) : prefix + value;
      }
   }

   public static boolean isRunning() {
      return running;
   }

   public static boolean isImportOffered() {
      return importOffered;
   }

   public static void setImportOffered(boolean value) {
      importOffered = value;
   }

   /**
    * Accepts one PhoneContact or a Vector, which is mutated. Any other target does nothing. Non-member
    * contacts are deleted locally and dropped from the vector. Members stay and are reported
    * to the server with type 2. Every contact is removed from the contacts panel and SyncManager
    * either way.
    */
   public static void deleteContacts(Object target) {
      Vector removed = null;
      if (target instanceof PhoneContact) {
         removed = new Vector();
         removed.addElement(target);
      } else if (target instanceof Vector) {
         removed = (Vector)target;
      }

      if (removed != null && removed.size() != 0) {
         // The index advances only past members, because removing a non-member shifts the next
         // element into the same slot. For example, [non-member a, member b] deletes a and leaves
         // b at index 0, then moves to 1.
         int index = 0;

         while(true) {
            while(index < removed.size()) {
               PhoneContact contact = (PhoneContact)removed.elementAt(index);
               if (!contact.isMember()) {
                  PhoneBookStore.deleteEntry(contact);
                  removed.removeElementAt(index);
               } else {
                  ++index;
               }

               ContactUtil.onContactRemoved(contact);
               HomeScreen.getContactsPanel().removeContact(contact);
               SyncManager.removeContact(contact);
            }

            boolean sent = false;
            // Remaining members are reported only when the platform is active.
            if (PlatformSupport.isActive() && removed.size() > 0) {
               sent = SyncManager.sendObjects(removed, (byte)2);
            }

            for(int i = 0; removed.size() > 0 && i < removed.size(); ++i) {
               PhoneContact contact = (PhoneContact)removed.elementAt(i);
               // After a successful send the local entry is deleted; otherwise the contact is
               // saved as type 2 with the current time in seconds as its level, the type
               // flushContactChanges sends as a deletion.
               if (sent) {
                  PhoneBookStore.deleteEntry(contact);
               } else {
                  synchronized(contact) {
                     contact.setType((byte)2);
                     contact.setLevel((int)(System.currentTimeMillis() / 1000L));
                     PhoneBookStore.saveEntry(contact);
                  }
               }
            }

            // The confirmation alert is created with a timeout of 5.
            AlertBox.createSimpleAlert("", Messages.getMessage(2230), -1, -1, null, 0).startTimeout(5, null, null);
            return;
         }
      }
   }

   /**
    * Sorts contacts while holding the contactsById lock. Members of type 2 go to deleted, other
    * members of non-zero types to changed, and non-members of types 1 and 5 to pending. Type 0 is skipped.
    * Network sends happen after the lock is released.
    */
   public static void flushContactChanges() {
      Vector changed = new Vector();
      Vector pending = new Vector();
      Vector deleted = new Vector();
      synchronized(SyncManager.contactsById) {
         Enumeration contacts = SyncManager.contactsById.elements();

         while(contacts.hasMoreElements()) {
            PhoneContact contact = (PhoneContact)contacts.nextElement();
            if (contact.getType() != 0) {
               if (contact.isMember()) {
                  switch(contact.getType()) {
                  case 2:
                     deleted.addElement(contact);
                     break;
                  default:
                     changed.addElement(contact);
                  }
               } else {
                  switch(contact.getType()) {
                  case 1:
                  case 5:
                     pending.addElement(contact);
                  }
               }
            }
         }

         // Members in removedContacts are also queued for deletion, under the same lock.
         Enumeration removed = SyncManager.removedContacts.elements();

         while(removed.hasMoreElements()) {
            PhoneContact contact = (PhoneContact)removed.nextElement();
            if (contact.isMember()) {
               deleted.addElement(contact);
            }
         }
      }

      if (PlatformSupport.isActive() && deleted.size() > 0) {
         // Only a successful send clears removedContacts and deletes the entries; after a failure
         // they remain for a later flush.
         if (SyncManager.sendObjects(deleted, (byte)2)) {
            SyncManager.removedContacts.clear();

            for(int i = 0; i < deleted.size(); ++i) {
               PhoneBookStore.deleteEntry((PhoneContact)deleted.elementAt(i));
            }
         }

         deleted.removeAllElements();
      }

      if (PlatformSupport.isActive() && changed.size() > 0) {
         // On success, type and level are reset to 0 and saved, so the next flush skips these
         // contacts.
         if (SyncManager.sendObjects(changed, (byte)5)) {
            for(int i = 0; i < changed.size(); ++i) {
               PhoneContact contact = (PhoneContact)changed.elementAt(i);
               contact.setType((byte)0);
               contact.setLevel(0);
            }

            PhoneBookStore.saveAll(changed);
         }

         changed.removeAllElements();
      }

      if (PlatformSupport.isActive() && pending.size() > 0) {
         // The result of the batched send is not checked; the contacts are reset only if the
         // platform is still active afterwards.
         SyncManager.sendVectorBatches(pending);
         if (PlatformSupport.isActive()) {
            for(int i = 0; i < pending.size(); ++i) {
               PhoneContact contact = (PhoneContact)pending.elementAt(i);
               contact.setType((byte)0);
               contact.setLevel(0);
            }

            PhoneBookStore.saveAll(pending);
         }

         pending.removeAllElements();
      }

   }

   /**
    * Returns null for every type.
    */
   public static String getLabel(byte type) {
      return null;
   }

   public static void enqueue(ScheduledJob job) {
      // Adds the job even if it is already present.
      jobQueue.addElement(job);
   }

   public static void dequeue(ScheduledJob job) {
      // Vector.removeElement drops only the first matching entry.
      jobQueue.removeElement(job);
   }
}
