/*
 * Stores stations in an RMS record store, one record per station holding the StationInfo.toString
 * text. getStationsList seeds a default list into an empty store and parses every record into a
 * StationInfo tagged with its record id; updateStation, deleteStattion and addStation use that id,
 * each opening the store without creating it and closing it in a finally block. The rs field only
 * holds the store for the call in progress.
 */
package hello;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class StationsDB
{
    String storeName;
    RecordStore rs;
    StationInfo[] stations;

    public StationsDB()
    {
        storeName = "stations_db";
    }

    public StationsDB(String store_name)
    {
        storeName = store_name;
    }

    public StationInfo[] getStationsList() throws RecordStoreException
    {
        rs = RecordStore.openRecordStore(storeName, true);
        
        int recs = rs.getNumRecords();
        // An empty store is closed, filled with seven default stations by fillDefault, then
        // reopened so the count and enumeration below see the new records.
        if(recs == 0){
            rs.closeRecordStore();
            fillDefault();
            rs = RecordStore.openRecordStore(storeName, true);
        }
        
        recs = rs.getNumRecords();
        // Sized from the count, so the array has one slot per record enumerated below.
        stations = new StationInfo[recs];
        
        RecordEnumeration rEnum = rs.enumerateRecords(null, null, false);
        
        int i = 0;
        try{
            while(rEnum.hasNextElement()){
                int recID = rEnum.nextRecordId();
                // Bytes are decoded with the platform default charset, the same one
                // toString().getBytes() used to write them; recID is kept so later updates and
                // deletes reach this record.
                stations[i++] = new StationInfo(new String(rs.getRecord(recID)), recID);
            }
        }finally{
            rEnum.destroy();
            rs.closeRecordStore();
        }
        
        return stations;
    }

    public void updateStation(StationInfo stationInfo) throws RecordStoreException
    {
        byte[] data = stationInfo.toString().getBytes();
        // With create set to false, a store that does not exist yet makes openRecordStore throw
        // RecordStoreNotFoundException instead of being created.
        rs = RecordStore.openRecordStore(storeName, false);
        try{
            rs.setRecord(stationInfo.getRecordID(), data, 0, data.length);
        }finally{
            rs.closeRecordStore();
        }
    }

    public void deleteStattion(StationInfo stationInfo) throws RecordStoreException
    {
        rs = RecordStore.openRecordStore(storeName, false);
        try{
            rs.deleteRecord(stationInfo.getRecordID());
        }finally{
            rs.closeRecordStore();
        }
    }

    public int addStation(StationInfo stationInfo) throws RecordStoreException
    {
        byte[] data = stationInfo.toString().getBytes();
        rs = RecordStore.openRecordStore(storeName, false);
        int id;
        try{
            id = rs.addRecord(data, 0, data.length);
        }finally{
            rs.closeRecordStore();
        }
        // Runs only after addRecord succeeded, so a failed add leaves the station's id as it was.
        stationInfo.setRecordID(id);
        return id;
    }

    /**
     * Called only from getStationsList, which closes its store first and opens it again after, so
     * this works whether or not the platform counts the opens of one store.
     */
    void fillDefault() throws RecordStoreException
    {
        // The -1 id is replaced by addStation with the id the store assigns.
        addStation(new StationInfo(
            "The Iron Bell\n" + 
            "82.43.210.152:10000\n" + 
            "Alternative\n" + 
            "24", -1));

        addStation(new StationInfo(
            "Edge Radio\n" + 
            "65.100.201.222:8000\n" + 
            "Classic & Alternative Rock\n" + 
            "24", -1));

        addStation(new StationInfo(
            "Radio Krishna - Hillsborough, North Carolina USA - broadcasting transcendental sounds\n" + 
            "81.25.96.8:8070\n" + 
            "Spiritual, Alternative\n" + 
            "24", -1));

        addStation(new StationInfo(
            "Megarock Radio - We are here to kick ass and take names. Requests live via website!\n" + 
            "72.29.84.238:6590\n" + 
            "Rock, Metal, Alternative\n" + 
            "32", -1));

        addStation(new StationInfo(
            "Virgin Radio Xtreme - New music\n" + 
            "69.28.128.148:80/stream/vruk_vx_lo\n" + 
            "Alternative Rock Pop College\n" + 
            "32", -1));

        addStation(new StationInfo(
            "Darik Radio, Sofia, BULGARIA - live broadcast from the U.S.A.\n" + 
            "sc1.abacast.com:8090\n" + 
            "live\n" + 
            "32", -1));

        addStation(new StationInfo(
            "Virgin Radio - The music we all love\n" + 
            "vruk.sc.llnwd.net:12250\n" + 
            "Adult Pop Rock\n" + 
            "32", -1));
       }
}
