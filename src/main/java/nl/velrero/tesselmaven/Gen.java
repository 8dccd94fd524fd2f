/*
 * Static helpers shared by the program: time queries, a byte cipher and its inverse, byte-array
 * copy, fill, reverse and compare, small int and string utilities, and status messages. Messages
 * go to Tissellator.ShowStatus with an info, warning or error level. The public flags are read on
 * every call: mDbg turns the cipher and Reverse into plain copies, and mPrt gates pdbg output.
 */
package nl.velrero.tesselmaven;

import java.util.Random;
import java.util.Vector;

public class Gen
{

    static public String mDirectory = "";
    static public boolean mDbg = false;
    static public boolean mPrt = true;
    static public Random mRandom = new Random();

    static{
        mRandom.setSeed(mRandom.nextLong());
    }


    static public long GetMilliSecs(){
        return System.currentTimeMillis();


    }

    static public long GetSecs(){

        return GetMilliSecs()/(long)1000;

    }

    static public String SetFile(String oFilter, String oHeader, int iMode)
    {
        String lFilename = null;

     return lFilename;
    }

    // XOR ciphering with a key that rolls on the previous ciphered byte
    static public void Encrypt(int key, byte[] input, int offset, byte[] output)
    {
       // Writes input.length bytes into output starting at offset. Each byte is XORed with k, then
       // k becomes that cipher byte plus its index j, masked to 0..255. For example, key 7 and
       // first byte 1 give cipher 6 and next k 6.
       int m = input.length;
       int j;
       int k = key;

        // Debug mode copies the bytes unchanged, so Decrypt must run with the same mDbg value to
        // round-trip.
        if(mDbg){
            ByteCopy(m, 0, input, offset, output);
            return;
        }

       for(j = 0; j < m; j++)
       {
          output[offset] = (byte)(input[j] ^ k);
          k = (output[offset] + j) & 0xff;
          offset++;
       }

    }


    static public void Decrypt(int key, byte[] output, int offset, byte[] input)
    {
        // Reads output.length bytes of input starting at offset. It rolls k from the cipher byte
        // it reads, not the plain byte it writes, so the same key reproduces Encrypt's key
        // sequence.
        int m = output.length;
        int j;
        int k = key;

        if(mDbg){
            ByteCopy(m, offset, input, 0, output);
            return;
        }

        for(j = 0; j < m; j++)
        {
            output[j] =(byte) (input[offset] ^ k);
            k = (input[offset] + j) & 0xff;
            offset++;
        }

    }


    static public void ByteCopy(int n, int iSrc, byte[] aSrc, int iDst, byte[] aDst)
    {
        for(int i=0; i<n; i++)
        aDst[iDst +i] = aSrc[iSrc +i]; 
    }

    static public void ByteFill(int n, int iDst, byte[] aDst, byte b)
    {
        for(int i=0; i<n; i++)
        aDst[iDst+i] = b; 
    }


    static public byte[] Reverse(byte[] input){
        int n = input.length;
        int i;
        byte[] result = new byte[n];

        if(mDbg){
            ByteCopy(n, 0, input, 0, result);
            return result;
        }


    for (i = 0; i < n; i++)
        result[i] = input[n - i - 1];

    return result;
   }

   static public int DiffAt(int n, int iSrc, byte[] aSrc, int iDst, byte[] aDst)
   {
      // Returns the first offset where the ranges differ; it also returns -1 when n is 0 or less.
      for(int i = 0; i < n; i++){
           if(aDst[iDst+i] != aSrc[iSrc+i] )
                return i;
        }
        return -1;			// No differences 

   }

   static public int b2i(byte b)
   {
      // Gives the unsigned value of a byte: -1 gives 255&255 = 255, and 5 gives 261&255 = 5.
      return 255 & (256 + (int)b);
   }


    static public void pdbg(String s){
        if(mPrt)
            Common.println(s);

    }


    static public String format(int v, int n)
    {
        String s = "" + v;
        // Left-pads with spaces to width n, so format(42,5) is "   42"; strings already n or
        // longer stay as they are.
        for(int l = s.length(); l < n; l++) s = " " + s;
        return s;
    }


    static public void CopyVector(Vector ovTo, Vector ovFrom)
    {
        int n = ovFrom.size();
        for(int i=0; i<n; i++)
        ovTo.addElement(ovFrom.elementAt(i));
    }

    static public int Cut(int v, int min, int max)
    {
        if(v < min) return min;
        if(v > max) return max;
        return v;
    }


    static public int StringSearch(String value, String [] strings)
    {

        int n = strings.length;

        for(int i=0; i<n; i++)
            if(value.equals(strings[i]))
            return i;

        return -1;
    } 

    static public void ShowInfo(String sCategory, String sMessage){
        // Each Show method prefixes its level word and joins category and message with "; " before
        // handing the text and the matching level constant to Tissellator.ShowStatus.
        String s = String.format("INFO: %s; %s", sCategory, sMessage);
        Tissellator.ShowStatus(Tissellator.SHOW_LEVEL_INFO,s);
    }

    static public void ShowWarning(String sCategory, String sMessage){
        String s = String.format("WARNING: %s; %s", sCategory, sMessage);
        Tissellator.ShowStatus(Tissellator.SHOW_LEVEL_WARNING,s);
    }

    static public void ShowError(String sCategory, String sMessage){
        String s = String.format("ERROR: %s; %s", sCategory, sMessage);
        Tissellator.ShowStatus(Tissellator.SHOW_LEVEL_ERROR,s);

    }
}
