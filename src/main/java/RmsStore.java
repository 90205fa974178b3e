/*
 * Saves a flat sequence of big-endian ints as one record in a MIDP record store and reads it back.
 * In write mode, open deletes any earlier store and starts an empty buffer that writeInt fills,
 * and close appends the filled bytes as a single record. In read mode, open loads record 1 into
 * buffer, and readInt walks it using the shared offset.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RmsStore
{
  private RecordStore store = null;
  private int offset        = 0;
  private boolean writeMode = false;

  public byte[] buffer      = null;


  public final void deleteStore(String store)
  {
    try
    {
      RecordStore.deleteRecordStore(store);
    }
    catch (Exception ex) {}
  }

  public final boolean open(String store, boolean write)
  {
    offset = 0;
    
    try
    {
      // Deleting first makes each write session replace the store, so its one record becomes
      // record 1, which read mode expects.
      if (write) RecordStore.deleteRecordStore(store);
    }
    catch(Exception ex) {}

    writeMode = write;
    
    try
    {
      this.store = RecordStore.openRecordStore(store, write);
    }
    catch (RecordStoreException ex)
    {
      return false;
    }

    if (write)
    {
      // The buffer is fixed at 128 bytes, which is room for 32 ints.
      buffer = new byte[128];
    }
    else
    {
      try
      {
        buffer = this.store.getRecord(1);
      }
      catch (RecordStoreException ex)
      {
        close();
        return false;
      }
    }

    return true;
  }

  public final void close()
  {
    try
    {
      try
      {
        // Only the first offset bytes are stored, so the unused tail of the buffer is not saved.
        if (writeMode) store.addRecord(buffer, 0, offset);
      }
      finally
      {
        store.closeRecordStore();
      }

      store = null;
    }
    catch (RecordStoreException ex) {}

    buffer = null;
  }

  public final int readInt()
  {
    int res = readIntAt(buffer, offset);

    offset += 4;

    return res;
  }

  // Reads a big-endian 32-bit integer
  public final static int readIntAt(byte[] buffer, int offset)
  {
    int res = 0;

    for (int i=0; i<4; i++)
    {
      // Each byte is masked to stay unsigned and shifted into place; bytes 00 00 01 02 give 256 +
      // 2 = 258.
      res += (buffer[offset+i]&0xff)<<(24-i*8);
    }

    return res;
  }

  public final void writeInt(int i)
  {
    writeIntAt(buffer, offset, i);

    offset += 4;
  }

  // Writes a big-endian 32-bit integer
  public final static void writeIntAt(byte[] buffer, int offset, int i)
  {
    for (int j=0; j<4; j++)
    {
      buffer[offset+j] = (byte) ((i>>(24-j*8))&0xff);
    }
  }
}
