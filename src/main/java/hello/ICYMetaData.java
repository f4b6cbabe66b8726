/*
 * Reads the header lines at the start of an ICY stream response byte by byte and keeps the station
 * name, bitrate and status line; readICYTags must run before the getters, which otherwise return
 * their defaults, and it leaves the stream just past the headers.
 */
package hello;

import java.io.IOException;
import java.io.InputStream;

public class ICYMetaData
{
    int brate;
    String name;
    String status;

    public void readICYTags(InputStream in) throws IOException
    {
        String line;

        // Stops at the first line of two or fewer characters, such as the empty line that ends the
        // headers.
        do{
            line = readLine(in);
            getTagInfo(line);
        } while(line.length() > 2);
    }
    
    String readLine(InputStream in) throws IOException
    {
        String line = "";
        int c;
        char ch;
        
        while(-1 != (c = in.read()) && c >= 9){
            ch = (char)c;
            // CR then LF ends a line without either being kept; reading also stops at end of
            // stream or at any byte below 9.
            if(ch == '\r'){
                ch = (char)in.read();
                if(ch == '\n')
                    return line;
            }
            line += ch;
        }
        
        return line;
    }

    void getTagInfo(String line)
    {
        if(line.startsWith("icy-name")){
            name = line.substring(line.indexOf(':') + 1);
        }else if(line.startsWith("icy-br")){
            brate = Integer.parseInt(line.substring(line.indexOf(':')+1).trim());
        }else if(line.startsWith("ICY ")){
            status = line.substring(line.indexOf(' ') + 1);
        }
    }
    
    public String getStationName()
    {
        if(name == null)
            return "n/a";
        return name;
    }
    
    public String getStationStatus()
    {
        if(status == null)
            return "unknown";
        // A status line "ICY 200 OK" is stored as "200 OK", so this returns "OK".
        return status.substring(4);
    }

    public int getQuality()
    {
        return brate;
    }
}
