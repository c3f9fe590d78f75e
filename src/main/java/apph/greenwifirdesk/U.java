/*
 * Byte helpers for the socket readers and for text output. bsubstr copies a slice into a new array
 * and byteConcat joins two arrays into a new one, which together let read loops build up a reply
 * chunk by chunk. byteToHexStr writes each byte as two uppercase hex digits, taking each digit
 * from convertByteToChar.
 */
package apph.greenwifirdesk;

public class U {
    /**
     * Copies len bytes starting at index into a new array; bsubstr({1,2,3,4},1,2) gives {2,3}, and
     * index+len past b.length throws ArrayIndexOutOfBoundsException.
     */
    public static byte[] bsubstr(byte[] b, int index, int len){

        byte[] bres= new byte[len];
        for(int i=0;i<len;i++){
            bres[i]=b[i+index];
        }
        return bres;
    }
    /**
     * Always returns a new array and leaves both inputs unchanged; {1,2} with {3} gives {1,2,3}.
     */
    public static byte[] byteConcat(byte[] b1, byte[] b2){
        byte[] bRes= new byte[b1.length + b2.length];
        int i=0;
        for(i=0; i<b1.length; i++){
            bRes[i]= b1[i];
        }
        // After the first loop i equals b1.length, which is the offset where b2 starts.
        int j = i;
        for(i=0; i<b2.length; i++){
            bRes[j+i]= b2[i];
        }

        return bRes;
    }
    /**
     * High nibble first, then low; for 0xA7 (byte -89), -89>>4 sign-extends to -6, and masking
     * with 0x0F gives 0xA, so the output is "A7".
     */
    public static String byteToHexStr(byte[] b){
        String s="";

        for(int i=0;i<b.length;i++){
            byte d = b[i];
            d=(byte) (d>>4);
            s=s + U.convertByteToChar((byte)(d & 0x0F));

            d=b[i];
            s=s + U.convertByteToChar((byte)(d & 0x0F));
        }
        return s;
    }
    /**
     * Returns char 0 for values outside 0 to 15; byteToHexStr masks with 0x0F, so it never passes
     * such values.
     */
    public static char convertByteToChar(byte b){
        char c=0;
        switch(b){
            case 0:
                c='0';
                break;
            case 1:
                c='1';
                break;
            case 2:
                c='2';
                break;
            case 3:
                c='3';
                break;
            case 4:
                c='4';
                break;
            case 5:
                c='5';
                break;
            case 6:
                c='6';
                break;
            case 7:
                c='7';
                break;
            case 8:
                c='8';
                break;
            case 9:
                c='9';
                break;
            case 0xA:
                c='A';
                break;
            case 0xB:
                c='B';
                break;
            case 0xC:
                c='C';
                break;
            case 0xD:
                c='D';
                break;
            case 0xE:
                c='E';
                break;
            case 0xF:
                c='F';
                break;
        }

        return c;
    }




}
