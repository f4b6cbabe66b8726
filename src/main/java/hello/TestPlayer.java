/*
 * Plays a station: it sends an HTTP GET over a raw socket, shows the ICY headers in the midlet's
 * log item and, when the status is OK, starts a RadioBuffProducer filling a RadioBuffer from the
 * socket. Playback alternates between players p1 and p2, each built from one getData snapshot of
 * the buffer: a player's STARTED event prepares the other, and its CLOSED event, which follows
 * END_OF_MEDIA, starts the other while hMidlet.doRun.getFlag() is true. Diagnostics are written to
 * hMidlet.dump rather than thrown.
 */
package hello;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class TestPlayer implements Runnable, PlayerListener
{
    int timeout1;
    static int iter = 1;
    Player p1, p2;
    InputStream rIn;

    String url;
    mRadioMidlet hMidlet;
    RadioBuffer radioBuff;

    public TestPlayer(String url2use, mRadioMidlet hm)
    {
        hMidlet = hm;
        url = url2use;
    }

    /**
     * Resets the dump to the current date; any exception from testPlay is recorded there instead
     * of propagating.
     */
    public void run()
    {
        try{
            setDump(new Date().toString());
            testPlay();
        }catch(Exception e){
            addDump("final:", e);
        }
    }
    
    void addLog(String txt)
    {
        hMidlet.logItem.setText(hMidlet.logItem.getText() + "\n" + txt);
    }

    void setLog(String txt)
    {
        hMidlet.logItem.setText(txt);
    }

    InputStream getInStream2() throws IOException
    {
        URLParser urlParser = new URLParser(url);

        String req = "GET " + urlParser.getResource() + " HTTP/1.1\r\n";
        // Asks the server not to interleave ICY metadata, so everything after the headers is
        // audio.
        req += "icy-metadata: 0\r\n";
        req += "User-Agent: Java/1.4.2_09\r\n";
        req += "Host: " + urlParser.getAddress() + "\r\n";
        req += "Accept: text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2\r\n";
        req += "Connection: keep-alive\r\n";
        req += "\r\n";

        SocketConnection sock = (SocketConnection) Connector.open("socket://" + 
                urlParser.getAddress() + ":" + urlParser.getPort());
        
        sock.setSocketOption(SocketConnection.KEEPALIVE, 1);
        sock.openOutputStream().write(req.getBytes());

        // The returned stream still begins with the response headers, which callers consume with
        // ICYMetaData before playing.
        return sock.openInputStream();
    }

    public void playerUpdate(final Player player, final String event, Object eventData) 
    {
        if(event == PlayerListener.CLOSED){
            try
            {
                if(hMidlet.doRun.getFlag()){
                    if(player == p1){
                        usePlayer(p2);
                    }else{
                        usePlayer(p1);
                    }
                }
            }catch(Exception e){
                addDump("on close", e);
            }
        }else if(event == PlayerListener.END_OF_MEDIA){
            try
            {
                // Closing here posts CLOSED, whose handler starts the other, already prefetched
                // player.
                player.deallocate();
                player.close();
            }catch(Exception e)
            {
                addDump("on end", e);
            }
        }else if(event == PlayerListener.STARTED){
            if(!hMidlet.doRun.getFlag()){
                // The listener is removed before close so the CLOSED event does not start the
                // other player, which ends the chain.
                player.removePlayerListener(this);
                player.close();
                return;
            }

            try{

                if(player == p1)
                    preparePlayer2();
                else
                    preparePlayer1();
            }catch(Exception e)
            {
                addDump("on started", e);
            }
        }
    }

    void preparePlayer1() throws Exception
    {
        // Sleeping lets the producer fill the buffer; getData then waits for minPlay bytes and
        // takes everything held, emptying it. With the defaults, 6000 ms at 24 kbit/s is about
        // 18000 bytes, within the 50000-byte buffer.
        Thread.sleep(timeout1);
        ByteArrayInputStream bIn = radioBuff.getData();
        p1 = Manager.createPlayer(bIn, "audio/mpeg");

        p1.addPlayerListener(this);
        p1.realize();
        p1.prefetch();
    }

    void preparePlayer2() throws Exception
    {
        Thread.sleep(timeout1);
        ByteArrayInputStream bIn = radioBuff.getData();
        p2 = Manager.createPlayer(bIn, "audio/mpeg");
        p2.addPlayerListener(this);
        p2.realize();
        p2.prefetch();
    }

    void usePlayer(Player player) throws Exception
    {
        try{
            setDump("rolling " + iter++);
            player.start();
        }catch(Exception e){
            addDump("bad start");
            throw e;
        }
    }

    void nonHackPlay() throws Exception
    {
        addDump("geting the stream");
        rIn = getInStream2();
        ICYMetaData icyData = new ICYMetaData();
        icyData.readICYTags(rIn);
        addDump("creating the player");
        // Plays the rest of the socket stream directly with one player, without the RadioBuffer.
        p1 = Manager.createPlayer(rIn, "audio/mpeg");
        addDump("starting");
        p1.start();
        addDump("started");
    }

    void testPlay() throws Exception
    {
        setLog("");

        iter = 0;
        radioBuff = new RadioBuffer(hMidlet.settings.getBufferSize(), hMidlet.settings.getMinPlay());

        rIn = getInStream2();
        
        ICYMetaData icyData = new ICYMetaData();
        icyData.readICYTags(rIn);

        setLog(icyData.getStationName());
        String status = icyData.getStationStatus();
        addLog("server status: " + status);
        addLog("sound quality: " + icyData.getQuality());
        
        // "ICY 200 OK" yields "OK"; any other status, including "unknown" when no ICY line came,
        // closes the stream before a producer starts.
        if(!status.startsWith("OK")){
            rIn.close();
            return;
        }

        RadioBuffProducer rBuffProducer = new RadioBuffProducer(rIn, radioBuff, hMidlet.settings.getChunckSize());
        rBuffProducer.start();

        switcher();
    }
    
    void switcher() throws Exception
    {
        timeout1 = hMidlet.settings.getTimOut();
        // Only the first player is prepared and started on this thread; later switches happen in
        // playerUpdate.
        preparePlayer1();
        usePlayer(p1);
    }

    void addDump(String txt)
    {
        hMidlet.dump = hMidlet.dump + "\n" + txt;
    }

    void addDump(String txt, Exception e)
    {
        hMidlet.dump = hMidlet.dump + "\n" + txt + "\n" + e.getClass().getName() + "\n" + e.getMessage();
    }
    
    void setDump(String txt)
    {
        hMidlet.dump = txt;
    }
}
