/*
 * Keeps five integer player settings in an RMS record store, one text record per setting in the
 * form tag plus decimal value, e.g. "B:50000". open() first makes sure the default records exist,
 * then reads every record into the fields; each setter updates its field and rewrites its record
 * through setValue, which replaces the first record starting with the tag or adds one. Store
 * errors in the setters are swallowed, so a field can hold a value the store does not.
 */
package hello;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Settings
{
    static final String ChunckTag = "C:";
    static final String BufferTag = "B:";
    static final String TimeOutTag = "T:";
    static final String DebugTag = "D:";
    static final String MinPlayTag = "M:";
    static final String storeName = "RADIO_RDS_STOR";

    int buffSize, chunckSize, debug, timeout, minPlay;

    /**
     * Keeps exactly five records, one for each tag. Any other count wipes the store and writes the
     * defaults.
     */
    void createDefRecs() throws RecordStoreException
    {
        RecordStore rs = RecordStore.openRecordStore(storeName, true);
        int recs = rs.getNumRecords();
        if(recs == 5){
            rs.closeRecordStore();
            return;
        }

        // Deletes by enumerated ids, so a store holding extra or partial records is emptied before
        // the defaults go in.
        RecordEnumeration rEnum = rs.enumerateRecords(null, null, false);

        while(rEnum.hasNextElement()){
            int curID = rEnum.nextRecordId();
            rs.deleteRecord(curID);
        }
        
        rEnum.destroy();
        rs.closeRecordStore();

        // Each setter opens and closes the store itself through setValue, after the store opened
        // above is closed. Defaults: 50000-byte buffer, 1024-byte chunks, 6000 ms timeout, minimum
        // play 0.
        setBufferSize(50000);
        setChunckSize(1024);
        setDebugLevel(0);
        setTimeout1(6000);
        setMinPlay(0);
    }

    public void open() throws Exception
    {
        createDefRecs();

        RecordStore rs = RecordStore.openRecordStore(storeName, true);
        RecordEnumeration rEnum = rs.enumerateRecords(null, null, false);

        while(rEnum.hasNextElement()){
            byte[] tmpData = rEnum.nextRecord();
            String tmp = new String(tmpData, "UTF-8");
            // Skips the two-character tag, so "C:1024" gives 1024; records with other prefixes are
            // ignored, and a tag with no record leaves its field unchanged.
            if(tmp.startsWith(BufferTag)){
                buffSize = Integer.parseInt(tmp.substring(2));
            }else if(tmp.startsWith(ChunckTag)){
                chunckSize = Integer.parseInt(tmp.substring(2));
            }else if(tmp.startsWith(MinPlayTag)){
                minPlay = Integer.parseInt(tmp.substring(2));
            }else if(tmp.startsWith(TimeOutTag)){
                timeout = Integer.parseInt(tmp.substring(2));
            }else if(tmp.startsWith(DebugTag)){
                debug = Integer.parseInt(tmp.substring(2));
            }
        }
        
        rEnum.destroy();
        rs.closeRecordStore();
    }

    void setValue(String tag, String value) throws Exception
    {
        boolean found = false;
        RecordStore rs = null;
        RecordEnumeration re = null;

        try{
            rs = RecordStore.openRecordStore(storeName, true);
            re = rs.enumerateRecords(null, null, false);

            while(re.hasNextElement()){
                int recID = re.nextRecordId();
                byte[] data = rs.getRecord(recID);
                
                String tmp = new String(data, "UTF-8");
                if(tmp.startsWith(tag)){
                    // Rewrites only the first matching record; the break stops the scan.
                    data = (tag+value).getBytes();
                    rs.setRecord(recID, data, 0, data.length);
                    found = true;
                    break;
                }
            }
            // An absent tag is appended as a new record.
            if(!found){
                byte[] data = (tag+value).getBytes();
                rs.addRecord(data, 0, data.length);
            }
        }finally{
            // Runs even when a store call throws, so the enumeration and store are released before
            // the exception propagates.
            if(re != null)
                re.destroy();

            if(rs != null)
                rs.closeRecordStore();
        }
    }

    int getBufferSize()
    {
        return buffSize;
    }

    int getChunckSize()
    {
        return chunckSize;
    }

    int getMinPlay()
    {
        return minPlay;
    }

    int getTimOut()
    {
        return timeout;
    }

    int getDebugLevel()
    {
        return debug;
    }

    void setBufferSize(int val)
    {
        buffSize = val;
        // Failures are ignored; the field keeps the new value even if it was not stored.
        try{
            setValue(BufferTag, String.valueOf(buffSize));
        }catch(Exception e){}
    }

    void setChunckSize(int val)
    {
        chunckSize = val;
        try{
            setValue(ChunckTag, String.valueOf(chunckSize));
        }catch(Exception e){}
    }

    void setMinPlay(int val)
    {
        minPlay = val;
        try{
            setValue(MinPlayTag, String.valueOf(minPlay));
        }catch(Exception e){}
    }

    void setTimeout1(int val)
    {
        timeout = val;
        try{
            setValue(TimeOutTag, String.valueOf(timeout));
        }catch(Exception e){}
    }

    void setDebugLevel(int val)
    {
        debug = val;
        try{
            setValue(DebugTag, String.valueOf(debug));
        }catch(Exception e){}
    }
}
