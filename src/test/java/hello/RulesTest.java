/*
 * Checks the rules beneath the jobs without the emulator: how station URLs split into host, port
 * and path, how an ICY reply's headers are read, how the buffer between the reading and playing
 * threads blocks, and how a station record's text converts back into a StationInfo. Each test
 * builds its objects directly and asserts on their getters.
 */
package hello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

/**
 * The rules that the jobs rest on: station URLs, ICY replies, the buffer between the threads and
 * the station record text.
 */
public class RulesTest
{
    static void assertURL(String url, String host, int port, String resource)
    {
        // Parses the URL once and checks host, port and resource separately, so a failure names
        // the wrong part.
        URLParser p = new URLParser(url);
        assertEquals(host, p.getAddress());
        assertEquals(port, p.getPort());
        assertEquals(resource, p.getResource());
    }

    @Test
    public void urlParserTakesPortAndPathWhenGivenElseDefaults()
    {
        // When omitted, the port defaults to 80 and the resource to "/".
        assertURL("host:8000/stream/lo", "host", 8000, "/stream/lo");
        assertURL("host:8000", "host", 8000, "/");
        assertURL("host/stream", "host", 80, "/stream");
        assertURL("host", "host", 80, "/");
    }

    @Test
    public void icyHeadersAreReadUpToTheEmptyLine() throws Exception
    {
        InputStream in = new ByteArrayInputStream("ICY 200 OK\r\nicy-name:Stub FM\r\nicy-br:24\r\n\r\nMP3".getBytes());
        ICYMetaData icy = new ICYMetaData();
        // Reading must stop right after the empty line, leaving "MP3" unread; the status "OK"
        // comes from the status line.
        icy.readICYTags(in);
        assertEquals("Stub FM", icy.getStationName());
        assertEquals("OK", icy.getStationStatus());
        assertEquals(24, icy.getQuality());
        assertEquals('M', in.read());

        ICYMetaData none = new ICYMetaData();
        // A reply that is not ICY leaves the defaults "n/a" and "unknown".
        none.readICYTags(new ByteArrayInputStream("HTTP/1.0 404\r\n\r\n".getBytes()));
        assertEquals("n/a", none.getStationName());
        assertEquals("unknown", none.getStationStatus());

        ICYMetaData spaced = new ICYMetaData();
        // The space after the colon must not prevent the bit rate from parsing.
        spaced.readICYTags(new ByteArrayInputStream("ICY 200 OK\r\nicy-br: 32\r\n\r\n".getBytes()));
        assertEquals(32, spaced.getQuality());
    }

    @Test
    public void bufferReaderWaitsForMinPlayWriterWaitsWhileFullReadTakesAll() throws Exception
    {
        // A capacity of 10 bytes and a minimum play of 4: a reader holding 3 bytes must wait, and
        // once 6 are buffered it must receive all 6, not just 4.
        final RadioBuffer buff = new RadioBuffer(10, 4);
        final ByteArrayInputStream[] read = new ByteArrayInputStream[1];
        Thread reader = new Thread(() -> {
            try{
                read[0] = buff.getData();
            }catch(InterruptedException e){
            }
        });
        reader.start();
        buff.writeToBuff(new byte[]{1, 2, 3});
        reader.join(300);
        assertTrue(reader.isAlive());
        buff.writeToBuff(new byte[]{4, 5, 6});
        reader.join(2000);
        assertEquals(6, read[0].available());

        // With 8 of the 10 bytes used, 3 more do not fit, so the writer must block until getData
        // empties the buffer; afterwards pos is 3.
        buff.writeToBuff(new byte[8]);
        Thread writer = new Thread(() -> {
            try{
                buff.writeToBuff(new byte[]{7, 8, 9});
            }catch(InterruptedException e){
            }
        });
        writer.start();
        writer.join(300);
        assertTrue(writer.isAlive());
        ByteArrayInputStream held = buff.getData();
        assertEquals(8, held.available());
        writer.join(2000);
        assertEquals(3, buff.pos);
        // The 8 bytes written were zeros, and the stream taken earlier still yields them after the
        // writer refills the buffer.
        assertEquals(0, held.read());
    }

    @Test
    public void stationRecordTextRoundTrip()
    {
        StationInfo info = new StationInfo();
        info.setName("Stub FM");
        info.setURL("127.0.0.1:8000/s");
        info.setGenre("Rock, Pop");
        info.setQuality(24);
        // The name, a URL with a colon and slash, and a genre with a comma and space must all
        // survive the text round trip, with the record ID coming from the second argument.
        StationInfo back = new StationInfo(info.toString(), 3);
        assertEquals("Stub FM", back.getName());
        assertEquals("127.0.0.1:8000/s", back.getURL());
        assertEquals("Rock, Pop", back.getGenre());
        assertEquals(24, back.getQuality());
        assertEquals(3, back.getRecordID());
    }
}
