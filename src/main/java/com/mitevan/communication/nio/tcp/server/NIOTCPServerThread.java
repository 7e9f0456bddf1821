/*
 * Runs a non-blocking TCP server for its manager: TryRun binds a ServerSocketChannel, registers it
 * with a Selector and enters listen, whose select loop sends each ready key to handleKey.
 * handleKey accepts clients, records their connect times, decodes and frames received data into
 * the manager's receive queue, and writes packets from each client's send queue. Per-client state
 * lives in two places: restMap holds partly received framed text, and each key's attachment holds
 * bytes a write could not finish. Any error on one client closes only that client through
 * closeClient, while an error outside handleKey ends listen, closes every channel and lets run
 * bind again until a stop is requested.
 */
package com.mitevan.communication.nio.tcp.server;

import com.mitevan.communication.entity.Packet;
import com.mitevan.communication.util.ExceptionUtil;
import com.mitevan.communication.util.HexToByte;
import com.mitevan.communication.util.LoggerUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class NIOTCPServerThread extends Thread
{
    /**
     * One buffer shared by all clients; each send fills and writes it in full within a single
     * handleKey call, and any unwritten tail is copied into the key's attachment, because the next
     * client's send clears this buffer.
     */
    private ByteBuffer sendbuffer;
    private ServerSocketChannel serverSocketChannel;
    private ServerSocket serverSocket;
    private Selector selector;
    //每个客户端未收完的包
    private Map<String, String> restMap = new HashMap<String, String>();
    /**
     * The shared manager provides settings, per-client send queues, the receive queue and
     * connect-time bookkeeping.
     */
    public NIOTCPServerManager manager;

    public NIOTCPServerThread(NIOTCPServerManager manager)
    {
        this.manager = manager;
        this.sendbuffer = ByteBuffer.allocate(this.manager.buffer_size);
    }

    /**
     * Written by the thread calling requestStop and read by the worker's loops.
     */
    private volatile boolean stop = false;

    /**
     * Sets the flag and waits until the worker has closed all channels; it must not be called from
     * the worker itself, since join would wait on its own thread.
     */
    public void requestStop()
    {
        this.stop = true;
        try
        {
            this.join();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void run()
    {
        // Each TryRun covers one bind-and-serve cycle; after it ends through an error, the loop
        // binds again at once unless a stop was requested.
        while(!this.stop)
        {
            TryRun();
        }
    }

    public void TryRun(){
        try
        {
            //*********************************************************start********************************************************

            // 1、获取通道
            serverSocketChannel = ServerSocketChannel.open();
            // 2、切换成非阻塞模式
            serverSocketChannel.configureBlocking(false);
            // 3、绑定连接
            serverSocket = serverSocketChannel.socket();
            // The host string is resolved with InetAddress.getByName before binding.
            InetSocketAddress serverAddress = new InetSocketAddress(InetAddress.getByName(this.manager.ip), this.manager.port);
            serverSocket.bind(serverAddress);
            // 4、 获取选择器
            selector = Selector.open();
            // 5、 将通道注册到选择器上, 并且开始指定监听接收事件
            serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT);

            // Logged only after binding and registering succeed.
            LoggerUtil.Instance().warn(this.manager.Name() + "\t" + "Start");

            //*********************************************************start********************************************************
            listen();
        }
        catch(Exception e)
        {
            // Errors from binding or from listen land here and lead to full cleanup in the finally
            // block.
            LoggerUtil.Instance().error(ExceptionUtil.Instance().GetMessage(e));
        }
        finally
        {
            try
            {
                //*********************************************************stop********************************************************
                if(this.selector != null && this.selector.isOpen())
                {
                    //关闭所有客户端连接
                    for(SelectionKey key : this.selector.keys())
                    {
                        // Only client channels have a connect time to clear; the server channel's
                        // key is in the same set and is closed by the line after this check.
                        if(key.channel() instanceof SocketChannel)
                        {
                            this.manager.SetConnectTime(((SocketChannel) key.channel()).socket().getRemoteSocketAddress().toString(), null);
                        }
                        key.channel().close();
                    }
                    // Dropped along with the clients, so a client from the next bind cycle never
                    // inherits partial text.
                    restMap.clear();
                    this.selector.close();
                }
                // The server channel may already be closed by the key loop above; closing a closed
                // channel has no effect.
                this.serverSocket.close();
                this.serverSocketChannel.close();

                LoggerUtil.Instance().warn(this.manager.Name() + "\t" + "Stop");
                //*********************************************************stop********************************************************
            }
            catch(IOException e)
            {
                LoggerUtil.Instance().error(ExceptionUtil.Instance().GetMessage(e));
            }
        }
    }

    private void listen() throws IOException
    {
        int cycleNumber = 0;
        // Unlike the client, this loop ends only on a stop request; failures of a single client
        // are handled inside handleKey and do not end it.
        while(!this.stop){
            // 6、 轮询式的获取选择器上已经“准备就绪”的事件
            selector.select(this.manager.SelectTimeout);
            Set<SelectionKey> selectionKeys = selector.selectedKeys();
            Iterator<SelectionKey> iterator = selectionKeys.iterator();
            while (iterator.hasNext()) {
                SelectionKey selectionKey = iterator.next();
                handleKey(selectionKey);
            }
            // 7、remove the handled SelectionKeys
            selectionKeys.clear();

            cycleNumber++;
            // Example: with SleepCount 1000 the loop sleeps 1 ms once every 1000 select rounds.
            if(cycleNumber == this.manager.SleepCount)
            {
                cycleNumber = 0;
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }


    }

    //关闭客户端连接，清除其连接时间与未收完的包
    private void closeClient(SocketChannel channel) throws IOException
    {
        // Clears the client's connect time and partial text, so the address no longer appears in
        // GetClientAddresss.
        channel.close();
        String remoteAddress = channel.socket().getRemoteSocketAddress().toString();
        this.manager.SetConnectTime(remoteAddress, null);
        restMap.remove(remoteAddress);
    }

    /**
     * Branches are tried in order, so each key gets one action per round; a key that is both
     * readable and writable is only read in that round. Exceptions are caught per branch so one
     * failing client does not stop the loop.
     */
    private void handleKey(SelectionKey selectionKey)
    {
        //*******************************************************separate***************************************************
        SocketChannel channel = null;

        if (selectionKey.isAcceptable())
        {
            // Get channel with connection request
            ServerSocketChannel serverChannel = (ServerSocketChannel) selectionKey.channel();
            try {
                // In non-blocking mode accept returns the newly connected channel, which must
                // itself be made non-blocking before it can be registered.
                channel = serverChannel.accept();

                channel.configureBlocking(false);

                // Each client is watched for both reading and writing from the start, so its send
                // queue is checked on every round in which the socket is writable.
                channel.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);

                //*********************************************************ConnectTime********************************************************
                SocketAddress socketAddress = channel.socket().getRemoteSocketAddress();
                String remoteAddress = socketAddress.toString();

                // This address string becomes the key for the connect time, the send queue,
                // restMap and the tag on received packets.
                this.manager.SetConnectTime(remoteAddress, new Date());
                LoggerUtil.Instance().warn(this.manager.Name() + "\t" + "accept\t" + remoteAddress);
                //*********************************************************ConnectTime********************************************************

            } catch (Exception e) {
                LoggerUtil.Instance().error(ExceptionUtil.Instance().GetMessage(e));
                try {
                    // Closes the channel if setup failed after accept.
                    channel.close();
                }
                catch (Exception e2)
                {
                    LoggerUtil.Instance().error(ExceptionUtil.Instance().GetMessage(e2));
                }
            }
        }
        else if (selectionKey.isReadable())
        {
            // Get channel with bytes to read
            channel = (SocketChannel) selectionKey.channel();
            try
            {
                //*********************************************************ConnectTime********************************************************
                SocketAddress socketAddress = channel.socket().getRemoteSocketAddress();
                // Taken before the read so it is still available for logging after closeClient on
                // end of stream.
                String remoteAddress = socketAddress.toString();
                //*********************************************************ConnectTime********************************************************

                ByteBuffer receivebuffer = ByteBuffer.allocate(this.manager.buffer_size);
                // A fresh buffer per read returns at most buffer_size bytes; count is -1 when the
                // client has closed its side.
                int count = channel.read(receivebuffer);
                if (count > 0)
                {
                    byte[] receiveBytes = receivebuffer.array();
                    //*********************************************************字节差异********************************************************
                    byte[] bytesRece = new byte[count];
                    // Only the first count bytes of the buffer_size-long array are real data.
                    System.arraycopy(receiveBytes, 0, bytesRece, 0, count);
                    //*********************************************************字节差异********************************************************

                    //*********************************************************receProcess********************************************************
                    if(this.manager.encoding == null)
                    {
                        //*********************************************************Bytes********************************************************
                        Packet packet = new Packet(bytesRece);
                        // In byte mode each read becomes one packet, with no framing applied.
                        this.manager.AppendToRece(remoteAddress, packet);
                        LoggerUtil.Instance().info(this.manager.Name() + "\t" + "rece\t" + remoteAddress + "\t" + HexToByte.byteToHex(packet.packetBytes));
                        //*********************************************************Bytes********************************************************
                    }
                    else
                    {
                        //*********************************************************String********************************************************
                        String packetRece = new String(bytesRece, this.manager.encoding);
                        LoggerUtil.Instance().info(this.manager.Name() + "\t" + "rece\t" + remoteAddress + "\t" + packetRece);
                        //***********************************************************DealRaw***************************************
                        if(this.manager.Separate == true)
                        {
                            if(restMap.containsKey(remoteAddress))
                            {
                                // remove returns the stored partial text and drops it in one step;
                                // the loop below stores a new remainder if a frame is still open.
                                packetRece = restMap.remove(remoteAddress) + packetRece;
                            }
                            int tmpindex = 0;
                            while(true)
                            {
                                // Example with "(" and ")": a stored "(c" plus the received "d)(e"
                                // gives "(cd)(e", which yields the packet "cd" and stores "(e" for
                                // this client; text outside a begin/end pair is dropped.
                                int index_begin = packetRece.indexOf(this.manager.Separator_begin, tmpindex);
                                if(index_begin == -1){
                                    break;
                                }
                                // The end is searched for only after the begin separator, so
                                // identical begin and end strings still work.
                                int index_end = packetRece.indexOf(this.manager.Separator_end, index_begin + this.manager.Separator_begin.length());
                                if(index_end == -1){
                                    //未收完的包留待下次读取后拼接
                                    restMap.put(remoteAddress, packetRece.substring(index_begin));
                                    break;
                                }

                                String packetInner = packetRece.substring(index_begin + this.manager.Separator_begin.length(), index_end);
                                Packet packet = new Packet(packetInner);
                                this.manager.AppendToRece(remoteAddress, packet);

                                // Continues right after this end separator to find further frames
                                // in the same read.
                                tmpindex = index_end + this.manager.Separator_end.length();

                            }
                        }
                        else
                        {
                            // Without separators, each decoded read is one packet.
                            Packet packet = new Packet(packetRece);
                            this.manager.AppendToRece(remoteAddress, packet);
                        }
                        //***********************************************************DealRaw***************************************
                        //*********************************************************String********************************************************
                    }
                    //*********************************************************receProcess********************************************************
                }
                else if(count == -1){

                    // End of stream: the client has closed, so its connect time and partial text
                    // are cleared.
                    closeClient(channel);
                    LoggerUtil.Instance().warn(this.manager.Name() + "\t" + "close\t" + remoteAddress);
                }
            }
            catch(Exception e)
            {
                LoggerUtil.Instance().error(ExceptionUtil.Instance().GetMessage(e));
                try {
                    // A read or decode failure ends only this client's connection.
                    closeClient(channel);
                }
                catch (Exception e2)
                {
                    LoggerUtil.Instance().error(ExceptionUtil.Instance().GetMessage(e2));
                }
            }
        }
        else if (selectionKey.isWritable()) {
            // Get channel that's ready for more bytes
            channel = (SocketChannel) selectionKey.channel();
            try
            {
                //*********************************************************sendProcess********************************************************
                // Sending a message
                SocketAddress socketAddress = channel.socket().getRemoteSocketAddress();
                // The attachment is set only when a previous send was cut short and holds exactly
                // that packet's unwritten bytes.
                ByteBuffer unsent = (ByteBuffer) selectionKey.attachment();
                if (unsent != null) {
                    //上次未写完的部分，写完才取下一个包
                    channel.write(unsent);
                    if (!unsent.hasRemaining()) {
                        // Clearing the attachment once the tail is fully written lets the same
                        // round go on to the next packet.
                        selectionKey.attach(null);
                    }
                }
                // A new packet is popped only when nothing is pending, so one client's packets are
                // written in order and never interleaved.
                Packet packet = selectionKey.attachment() != null ? null : this.manager.PopSend(socketAddress.toString());
                if (packet != null) {

                    // Resets the shared buffer for this packet; any earlier leftover has already
                    // been copied into that client's own attachment.
                    sendbuffer.clear();

                    //*********************************************************Bytes********************************************************
                    if(this.manager.encoding == null) {
                        // The shared buffer grows to fit a larger packet and keeps that capacity
                        // afterwards.
                        if(packet.packetBytes.length > sendbuffer.capacity()) {
                            sendbuffer = ByteBuffer.allocate(packet.packetBytes.length);
                        }
                        sendbuffer.put(packet.packetBytes);
                        LoggerUtil.Instance().info(this.manager.Name() + "\t" + "send\t" + socketAddress.toString() + "\t" + HexToByte.byteToHex(packet.packetBytes));
                    }
                    //*********************************************************Bytes********************************************************

                    //*********************************************************String********************************************************
                    else{
                        String packetSend;
                        if(this.manager.Separate == true){
                            // Wraps the text in the separators, e.g. "ab" becomes "(ab)", so the
                            // client can split frames.
                            packetSend = this.manager.Separator_begin + packet.packetString + this.manager.Separator_end;
                        }
                        else{
                            packetSend = packet.packetString;
                        }

                        byte[] bytesSend = packetSend.getBytes(this.manager.encoding);
                        if(bytesSend.length > sendbuffer.capacity()) {
                            sendbuffer = ByteBuffer.allocate(bytesSend.length);
                        }
                        sendbuffer.put(bytesSend);
                        LoggerUtil.Instance().info(this.manager.Name() + "\t" + "send\t" + socketAddress.toString() + "\t" + packetSend);
                    }
                    //*********************************************************String********************************************************

                    //bytebuffer切换为读模式
                    sendbuffer.flip();
                    // Example: a 10-byte packet of which write accepts 6 leaves position 6 and
                    // limit 10, so the remaining 4 bytes are copied into the key's attachment for
                    // the next writable round.
                    channel.write(sendbuffer);
                    if (sendbuffer.hasRemaining()) {
                        //未写完的部分留待下次可写时再写
                        selectionKey.attach(ByteBuffer.wrap(Arrays.copyOfRange(sendbuffer.array(), sendbuffer.position(), sendbuffer.limit())));
                    }
                }
                //*********************************************************sendProcess********************************************************
            }
            catch(Exception e)
            {
                LoggerUtil.Instance().error(ExceptionUtil.Instance().GetMessage(e));
                try {
                    // A write failure ends only this client's connection.
                    closeClient(channel);
                }
                catch (Exception e2)
                {
                    LoggerUtil.Instance().error(ExceptionUtil.Instance().GetMessage(e2));
                }
            }
        }
        //*******************************************************separate***************************************************
    }
}
