/*
 * Converts a dotted netmask into a prefix length, resolves a fixed IPv4 address, then opens a TCP
 * connection to that host on a fixed port with a 500 ms timeout and closes the socket straight
 * away.
 */
package legacy.smart.test;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public class SocketSubMask
{
   private static Integer getMaskbyNetMask(String netmask) 
   {
       try 
       {
           Inet4Address address = (Inet4Address)InetAddress.getByName(netmask);
           byte[] values = address.getAddress();
           int hex = ((int)values[0]) << 24 |
           ((int)values[1]) << 16 |
           ((int)values[2]) << 8  |
           ((int)values[3]) << 0;
           Integer mask = Integer.bitCount(hex);
           if(mask < 32)
               return mask;
       } 
       catch (UnknownHostException ignored) {}

       return 0;
   }



   public static void main(String argv[]) throws Exception
   {
      String subMask= "255.255.255.0";
      String staticIp= "192.168.187.31";


      // With the mask above this is 24.
      int submask = getMaskbyNetMask(subMask).intValue();

      InetAddress add = InetAddress.getByName(staticIp);

    
      
      SocketAddress sockaddr = new InetSocketAddress(staticIp, 59180);

      // Create an unbound socket
      Socket sock = new Socket();

      // This method will block no more than timeoutMs.
      // If the timeout occurs, SocketTimeoutException is thrown.
      int timeoutMs = 500;   // 500ms 

      sock.connect(sockaddr, timeoutMs);
      sock.close();


   }
}
