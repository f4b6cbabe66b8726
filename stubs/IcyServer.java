/*
 * Stand-in for an internet radio station, for runs and tests on this machine: a small ICY server on
 * 127.0.0.1 only. For each connection it reads the request headers, answers "ICY 200 OK" with
 * icy-name and icy-br, then sends the MP3 file at about that bit rate, from its start again at its
 * end, until the client goes.
 * Usage: java stubs/IcyServer.java PORT MP3FILE NAME KBPS   (port 0 takes a free one; the first line
 * printed names the port)
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

public class IcyServer
{
    public static void main(String[] args) throws Exception
    {
        byte[] audio = Files.readAllBytes(Paths.get(args[1]));
        String name = args[2];
        int kbps = Integer.parseInt(args[3]);
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("ICY server on 127.0.0.1:" + server.getLocalPort());
        System.out.flush();
        for(;;){
            Socket client = server.accept();
            new Thread(() -> serve(client, audio, name, kbps)).start();
        }
    }

    static void serve(Socket client, byte[] audio, String name, int kbps)
    {
        try(Socket s = client){
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
            for(String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()){
            }
            OutputStream out = s.getOutputStream();
            out.write(("ICY 200 OK\r\nicy-name:" + name + "\r\nicy-br:" + kbps + "\r\n\r\n").getBytes("ISO-8859-1"));
            // a tenth of a second of audio at the bit rate, every tenth of a second
            int block = kbps * 1000 / 8 / 10;
            for(int pos = 0; ; ){
                int n = Math.min(block, audio.length - pos);
                out.write(audio, pos, n);
                out.flush();
                pos = (pos + n) % audio.length;
                Thread.sleep(100);
            }
        }catch(Exception e){
            // the client went
        }
    }
}
