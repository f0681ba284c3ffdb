import javax.microedition.io.Connector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class GameScreen
	extends BaseCanvas
	implements Runnable, CommandListener
{  
  int cameraX;
  public int level=1;  
  ObjectList actorList=new ObjectList(1);
  static Image[] cachedImages;
  boolean dialogOpen2;  
  // Saved progress, stored as the first record of the "YL" record store
  byte[] flagBytes=new byte[24];
	 
  
  private boolean saveProgress() {
		byte[] buff;
		  RecordStore store;
		   try {
			 buff = flagBytes;
		       store = RecordStore.openRecordStore("YL", true);
		       // Record IDs start at 1, so with exactly one record that record is overwritten; an
		       // empty store gets a new record appended.
		       if (store.getNumRecords() == 1)
		       {
		         store.setRecord(1, buff, 0, buff.length);
		       }
		       else
		       {
		         store.addRecord(buff, 0, buff.length);
		       }
		       store.closeRecordStore();
		     }
		     catch (Exception e) {
		     	System.err.println("Exception caught while saving record");
		       e.printStackTrace();
		     }
		     System.gc();
		     // Returns true even when an exception was caught during the save.
		     return true;
		   }
		 
		 private boolean loadRecord() {
		     byte[] buff;
		     RecordStore store;
		     boolean b = false;
		     buff = new byte[24];
		     try {
		     	// flagBytes is zeroed first, so a missing store, which makes the open call throw,
		     	// leaves progress cleared and returns false.
		     	flagBytes=new byte[24];
		       store = RecordStore.openRecordStore("YL", false);
		       if (store.getNumRecords() > 0) {
		         // A record longer than 24 bytes makes this call throw, so flagBytes stays zeroed
		         // and the method returns false.
		         store.getRecord(1, buff, 0);
		         flagBytes=buff;
		         b = true;
		       }
		       store.closeRecordStore();
		     }
		   catch (Exception e) {
		     return false;
		     }
		   System.gc();
		     return b;
		   }
		 public final boolean sendSms (String phoneNumber,String messageText) {
			    MessageConnection mc = null;
			    boolean x = true;
			    try {
			      String url = new StringBuffer().append("sms://").append(phoneNumber).toString();
			      mc = (MessageConnection) Connector.open(url);
			      TextMessage txtmessage = (TextMessage)mc.newMessage(MessageConnection.TEXT_MESSAGE);
			      txtmessage.setAddress(url);
			      txtmessage.setPayloadText(messageText);
			      mc.send(txtmessage);
			    } catch (Throwable t) {
			      x = false;
			    }
			    // The result is false if sending threw, if no connection was opened, or if closing
			    // it failed.
			    try {
			      if (mc != null) {
			        mc.close();
			      } else {
			        x = false;
			      }
			    } catch (Exception e) {
			      x = false;
			    }
			    return x;
			  }
}
