/*
 * Holds one station's name, URL, genre, quality and record id; toString writes the four-line text
 * stored as a record, and the two-argument constructor parses it back.
 */
package hello;

public class StationInfo
{
    int recID, quality;
    String url, name, genre;

    public StationInfo(){}

    public int getQuality()
    {
        return quality;
    }

    public void setQuality(int val)
    {
        quality = val;
    }

    public String getName()
    {
        return name;
    }

    public String getURL()
    {
        return url;
    }

    public String getGenre()
    {
        return genre;
    }

    public void setName(String val)
    {
        name = val;
    }

    public void setURL(String val)
    {
        url = val;
    }

    public void setGenre(String val)
    {
        genre = val;
    }

    public String toString()
    {
        return name + "\n" + 
                url + "\n" + 
                genre + "\n" + 
                quality;
    }

    /**
     * Splits on the first three newlines: "A\nhost:8000\nRock\n32" gives name A, url host:8000,
     * genre Rock, quality 32. A missing newline makes substring throw
     * StringIndexOutOfBoundsException, and a non-numeric last part makes parseInt throw
     * NumberFormatException.
     */
    public StationInfo(String recordData, int rRecID)
    {
        recID = rRecID;

        int index = recordData.indexOf('\n');
        name = recordData.substring(0, index);
        recordData = recordData.substring(index+1);
        index = recordData.indexOf('\n');
        url = recordData.substring(0, index);
        recordData = recordData.substring(index+1);
        index = recordData.indexOf('\n');
        genre = recordData.substring(0, index);
        recordData = recordData.substring(index+1);

        quality = Integer.parseInt(recordData);
    }

    public int getRecordID()
    {
        return recID;
    }

    public void setRecordID(int id)
    {
        recID = id;
    }

}
