package hello;

import java.io.ByteArrayInputStream;

/**
 * Hands data between threads. The producer appends until full, and the consumer takes everything
 * at once when at least minPlay bytes are held.
 */
public class RadioBuffer
{
    byte[] dataBuff;
    int buffSize;
    int pos;
    int minPlay;

    public RadioBuffer(int maxBuff, int minRead)
    {
        buffSize = maxBuff;
        minPlay = minRead;
        pos = 0;

        dataBuff = new byte[buffSize];
    }

    public int writeToBuff(byte[] buff) throws InterruptedException
    {
        return writeToBuff(buff, buff.length);
    }

    public synchronized int writeToBuff(byte[] buff, int len) throws InterruptedException
    {
        // A write waits until the whole chunk fits, so len must not exceed buffSize.
        while(pos + len > buffSize){
            wait();
        }

        System.arraycopy(buff, 0, dataBuff, pos, len);
        pos += len;

        notifyAll();
 
        return len;
    }

    public synchronized ByteArrayInputStream getData() throws InterruptedException
    {
        while(pos < minPlay){
            wait();
        }

        // The held bytes are copied out, so a writer woken by the reset of pos cannot overwrite
        // what the caller has not read yet.
        byte[] data = new byte[pos];
        System.arraycopy(dataBuff, 0, data, 0, pos);
        ByteArrayInputStream bIn = new ByteArrayInputStream(data);
        // Resetting pos hands all held bytes to the caller, and notifyAll wakes a blocked writer.
        pos = 0;
        notifyAll();

        return bIn;
    }
}
