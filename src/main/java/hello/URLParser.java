/*
 * Splits a scheme-less host[:port][/resource] string into address, port (default 80) and resource
 * (default "/"): "host:8000" gives host, 8000, "/"; "host/live" gives host, 80, "/live";
 * "host:80/s/x" gives host, 80, "/s/x".
 */
package hello;

public class URLParser
{
    int port;
    String addr, res;

    public URLParser(String url)
    {
         int portIndex = url.indexOf(':');
         int resIndex = url.indexOf('/');

         if(portIndex == -1){
             // no port is given
             addr = url;
             port = 80;
             if(resIndex == -1)
                 res = "/";
             else{
                 addr = url.substring(0, resIndex);
                 res = url.substring(resIndex);
             }
         }else{
             addr = url.substring(0,portIndex);
             portIndex++;

             if(resIndex == -1){
                 // no resource
                 port = Integer.parseInt(url.substring(portIndex));
                 res = "/";
             }else{
                 // The port text runs from after the colon up to the first slash; non-digits make
                 // parseInt throw NumberFormatException.
                 port = Integer.parseInt(url.substring(portIndex, resIndex));
                 res = url.substring(resIndex);
             }
         }
    }

    public String getAddress()
    {
        return addr;
    }

    public String getResource()
    {
        return res;
    }

    public int getPort()
    {
        return port;
    }
}
