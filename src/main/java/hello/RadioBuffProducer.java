/*
 * Thread that copies a stream into a RadioBuffer chunk by chunk until end of stream; writeToBuff
 * blocks while the buffer is full, and any exception ends the thread silently.
 */
package hello;

import java.io.InputStream;

public class RadioBuffProducer extends Thread
{
    int chunckSize;
    byte[] chunck;
    RadioBuffer radioBuff;
    InputStream inStream;

    public RadioBuffProducer(InputStream in, RadioBuffer rBuff, int chunckSize)
    {
        this.chunckSize = chunckSize;

        chunck = new byte[this.chunckSize];
        radioBuff = rBuff;
        inStream = in;
    }

    public void run()
    {
        try{
            for(;;){
                int cur_read = inStream.read(chunck);
                if(cur_read == -1)
                    break;
                radioBuff.writeToBuff(chunck, cur_read);
            }
        }catch(Exception e){
        }
    }
}
