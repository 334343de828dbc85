/*
 * Keeps the last saved or loaded game bytes in data, where null means there is no save.
 */
import javax.microedition.rms.RecordStore;

/**
 * The saved game state, kept as record 1 of the record store "save".
 */
public class GameRecord {
  public byte[] data;

  public boolean hasRecords() {
    return data != null;
  }

  public boolean saveData() {
    byte[] state = GameMidlet.instance.gameEngine.options;
    try {
      RecordStore store = RecordStore.openRecordStore("save", true);
      if (store.getNumRecords() == 0) {
        store.addRecord(state, 0, state.length);
      } else {
        store.setRecord(1, state, 0, state.length);
      }
      store.closeRecordStore();
    } catch (Exception e) {
      return false;
    }
    // Copied only after the store write succeeds, so a failed save leaves hasRecords unchanged.
    data = new byte[state.length];
    System.arraycopy(state, 0, data, 0, state.length);
    return true;
  }
}
