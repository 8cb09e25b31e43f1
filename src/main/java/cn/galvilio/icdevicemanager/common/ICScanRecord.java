/*
 * Parses a raw BLE advertisement record into service UUIDs, service data, manufacturer data and
 * the local name. parse copies the input and calls onParse, which reads the copy through an
 * ICStreamBuffer one length-type-data structure at a time and fills the public fields of the same
 * instance.
 */
package cn.galvilio.icdevicemanager.common;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ICScanRecord {
   public List<String> services;
   /**
    * Every manufacturer-specific block in the order found; manfactureData keeps only the last one.
    */
   public List<byte[]> manfactureDatas;
   /**
    * Service data keyed by the hex form of the byte-swapped 16-bit UUID.
    */
   public Map<String,byte[]> serviceDatas;
   public byte[] manfactureData;
   public String localName;
   private byte[] scanRecord;

   /**
    * Always returns an instance with empty lists and map ready; for null or empty input nothing is
    * parsed and manfactureData and localName stay null.
    */
   public static ICScanRecord parse(byte[] scanRecordByte){
       ICScanRecord scanRecord=new ICScanRecord();
       scanRecord.services=new ArrayList<String>();
       scanRecord.manfactureDatas=new ArrayList<byte[]>();scanRecord.serviceDatas=new HashMap<String, byte[]>();
       if(scanRecordByte!=null && scanRecordByte.length>0){
           scanRecord.scanRecord=Arrays.copyOf(scanRecordByte,scanRecordByte.length);
           scanRecord.onParse();
           return scanRecord;
       }
       return scanRecord;
   }

   /**
    * Walks the advertisement structures (length, type, data) until a zero length is read
    * or the end of the record is reached.
    **/
   private void onParse(){
       ICStreamBuffer streamBuffer=ICStreamBuffer.createWithData(scanRecord);

       int len;
       // remain counts unread bytes; each branch has to subtract what it consumed so the loop
       // stops at the end of the record instead of reading past it.
       int remain=scanRecord.length;
       while(remain>0 && 0!=(len=(int)streamBuffer.ReadByte())){
           remain--;
           if(remain<1){
               break;
           }
           int type=streamBuffer.ReadByte();
           remain--;
           len--;
           // len now counts only the data bytes after the type byte, and a structure claiming more
           // than is left ends parsing. Example: 02 01 06 gives len 2, remain 3 dropping to 1
           // after the length and type bytes, len 1 after the decrement, so the flags byte fits.
           if(len<0 || len>remain){
               break;
           }
           switch (type){
               case 0x02:
               case 0x03:
                   // Each 16-bit UUID takes two bytes; an odd trailing byte is skipped.
                   int sl=len/2;
                   for(int i=0;i<sl;i++){
                       int uuidShort=streamBuffer.ReadShort();
                       // Expands the 16-bit UUID into the Bluetooth base UUID, e.g. 0x180D gives
                       // 0000180D-0000-1000-8000-00805F9B34FB.
                       String uuid=String.format("%08X-0000-1000-8000-00805F9B34FB",uuidShort);
                       services.add(uuid);
                   }
                   streamBuffer.Skip(len-sl*2);
                   remain-=len;
                   break;
               case 0xfe:
               default:
                   // Structures of other types are skipped whole.
                   streamBuffer.Skip(len);
                   remain-=len;
                   break;
               case 0x09:
                   if(len>0){
                       byte[] stringbyte=new byte[len];
                       streamBuffer.Read(stringbyte,stringbyte.length);
                       remain-=len;
                       try {
                           localName=new String(stringbyte,"UTF-8");
                       } catch (UnsupportedEncodingException e) {
                           e.printStackTrace();
                       }
                   }
                   break;
               case 0xff:
                   if(len>0){
                       manfactureData=new byte[len];
                       streamBuffer.Read(manfactureData,manfactureData.length);
                       remain-=len;
                       manfactureDatas.add(manfactureData);
                   }
                   break;
               case 0x16:
                   // Service data begins with a two-byte UUID, so shorter data is not read in this
                   // branch.
                   if(len>=2){
                       byte[] uuidBytes=new byte[2];
                       streamBuffer.Read(uuidBytes,2);
                       // Swaps the two UUID bytes before hex encoding, so received bytes 0D 18
                       // become 18 0D.
                       byte tmp=uuidBytes[1];
                       uuidBytes[1]=uuidBytes[0];
                       uuidBytes[0]=tmp;
                       len-=2;
                       byte[] serviceData=new byte[len];
                       streamBuffer.Read(serviceData,len);
                       remain-=2+len;
                       serviceDatas.put(ICCommon.byte2hex(uuidBytes),serviceData);
                   }
                   break;
               case 0x01:
                   // Reads the first flags byte and skips the rest of the flags data.
                   if(len>0){
                       streamBuffer.ReadByte();
                       streamBuffer.Skip(len-1);
                       remain-=len;
                   }
                   break;
           }
       }
   }
}
