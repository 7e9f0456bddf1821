/*
 * Runs one client connection at a time on a non-blocking SocketChannel with a Selector,
 * reconnecting in a loop until a stop is requested. run calls TryRun repeatedly; TryRun opens the
 * channel, starts the connect and hands control to listen, whose select loop passes each ready key
 * to handleKey. handleKey finishes the connect, turns received bytes into Packets for the
 * manager's receive queue, and writes packets popped from the manager's send queue. Partly
 * received framed text is carried across reads in rest, and partly written bytes are carried
 * across rounds in sendbuffer; TryRun resets both, so nothing carries over from one connection to
 * the next.
 */
package com.mitevan.communication.nio.tcp.client;

import com.mitevan.communication.entity.Packet;
import com.mitevan.communication.util.ExceptionUtil;
import com.mitevan.communication.util.HexToByte;
import com.mitevan.communication.util.LoggerUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

public class NIOTCPClientThread extends Thread
{
    /**
     * Holds the encoded bytes of the packet being sent; after flip, the bytes from position to
     * limit are the ones not yet written. It is replaced by a larger buffer whenever a packet does
     * not fit, and that larger capacity is kept for later packets.
     */
    private ByteBuffer sendbuffer;
    //未收完的包
    private String rest = "";
    private SocketChannel socketChannel;
    private Selector selector;
    /**
     * The shared manager supplies all settings and queues; it is reached only through its
     * synchronized methods, except for reads of its configuration fields.
     */
    public NIOTCPClientManager manager;

    public NIOTCPClientThread(NIOTCPClientManager manager)
    {
        this.manager = manager;
        this.sendbuffer = ByteBuffer.allocate(this.manager.buffer_size);
    }

    /**
     * Written by the thread that calls requestStop and read by the worker's loops, so volatile
     * makes the change visible to the worker.
     */
    private volatile boolean stop = false;

    /**
     * Sets the flag and then waits for the worker to finish its cleanup; the worker notices the
     * flag on its next listen check, at most about one select timeout plus handling later. It must
     * not be called from the worker itself, since join would then wait on its own thread.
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
        // Each TryRun call covers one connection lifetime; when it returns after an error or after
        // the server closes, the loop immediately starts a new connection attempt unless a stop
        // was requested.
        while(!this.stop)
        {
            TryRun();
        }
    }

    public void TryRun(){
        // A zero limit makes hasRemaining false, so the pending-write branch in handleKey does not
        // resend bytes left over from the previous connection; rest is cleared for the same
        // reason.
        sendbuffer.limit(0);
        rest = "";
        try
        {
            //*********************************************************start********************************************************
            //获取一个通道
            socketChannel = SocketChannel.open();
            //设置为非阻塞模式
            socketChannel.configureBlocking(false);
            // 1、创建Selector
            selector = Selector.open();
            // 2、连接服务器端
            InetSocketAddress serverAddress = new InetSocketAddress(this.manager.ip, this.manager.port);
            // In non-blocking mode this usually returns before the connection is established;
            // handleKey completes it when OP_CONNECT fires.
            socketChannel.connect(serverAddress);
            // 3、将SocketChannel对象注册到Selector上
            socketChannel.register(selector, SelectionKey.OP_CONNECT);

            // The session is reported open once the connect has been started, not when it
            // succeeds.
            this.manager.SetSessionClosed(false);
            LoggerUtil.Instance().warn(this.manager.Name() + "\t" + "Start");

            //*********************************************************start********************************************************
            listen();
        }
        catch(Exception e)
        {
            // Any failure during setup or in listen, such as a refused connection from
            // finishConnect or a read error, ends this connection; the finally block cleans up and
            // run then retries.
            LoggerUtil.Instance().error(ExceptionUtil.Instance().GetMessage(e));
        }
        finally
        {
            try
            {
                //*********************************************************stop********************************************************
                this.socketChannel.close();
                // Both resources are closed on every exit path, and the manager is marked closed
                // again.
                this.selector.close();

                this.manager.SetSessionClosed(true);

                LoggerUtil.Instance().warn(this.manager.Name() + "\t" + "Stop");
                //*********************************************************stop********************************************************
            }
            catch(IOException e)
            {
                LoggerUtil.Instance().error(ExceptionUtil.Instance().GetMessage(e));
            }
        }
    }

    private void listen() throws Exception
    {
        int cycleNumber = 0;
        // Ends either when a stop is requested or when handleKey closes the channel after the
        // server reaches end of stream; either way TryRun then tears down and run reconnects.
        while(!this.stop && this.socketChannel.isOpen()){
            // 4、监听事件
            selector.select(manager.SelectTimeout);
            Set<SelectionKey> selectionKeys = selector.selectedKeys();
            Iterator<SelectionKey> iterator = selectionKeys.iterator();
            while (iterator.hasNext()) {
                SelectionKey selectionKey = iterator.next();
                handleKey(selectionKey);
            }
            // 5、remove the handled SelectionKeys
            selectionKeys.clear();


            cycleNumber++;
            // Example: with SleepCount 1000 and SelectTimeout 1, the loop runs about a thousand
            // select rounds, then sleeps 1 ms once and restarts the count.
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

    /**
     * The branches are tried in order, so each key triggers at most one action per round; a key
     * that is both readable and writable is only read in that round, and a send waits for the next
     * one.
     */
    private void handleKey(SelectionKey selectionKey) throws Exception
    {
        if (selectionKey.isConnectable())
        {
            SocketChannel client = (SocketChannel) selectionKey.channel();
            // 完成未完成的连接
            if (client.isConnectionPending())
            {
                client.finishConnect();
            }
            // Registering a channel that is already registered with this selector updates the
            // interest set of its existing key, replacing OP_CONNECT with read and write.
            client.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
        }
        else if (selectionKey.isReadable())
        {
            SocketChannel client = (SocketChannel) selectionKey.channel();
            // Reading a message
            ByteBuffer receivebuffer = ByteBuffer.allocate(this.manager.buffer_size);
            // A fresh buffer is used for each read, so one read returns at most buffer_size bytes;
            // count is above 0 for data, 0 for nothing and -1 at end of stream.
            int count = client.read(receivebuffer);
            if (count > 0)
            {
                byte[] receiveBytes = receivebuffer.array();
                //*********************************************************字节差异********************************************************
                byte[] bytesRece = new byte[count];
                // The backing array is always buffer_size long, so only the first count bytes are
                // copied.
                System.arraycopy(receiveBytes, 0, bytesRece, 0, count);
                //*********************************************************字节差异********************************************************

                //*********************************************************receProcess********************************************************
                if(this.manager.encoding == null)
                {
                    //*********************************************************Bytes********************************************************
                    Packet packet = new Packet(bytesRece);
                    // In byte mode each read becomes one Packet, with no framing, so one sent
                    // message may arrive as several packets or several messages as one.
                    this.manager.AppendToRece(packet);
                    LoggerUtil.Instance().info(this.manager.Name() + "\t" + "rece\t" + HexToByte.byteToHex(packet.packetBytes));
                    //*********************************************************Bytes********************************************************
                }
                else
                {
                    //*********************************************************String********************************************************
                    String packetRece = new String(bytesRece, this.manager.encoding);
                    LoggerUtil.Instance().info(this.manager.Name() + "\t" + "rece\t" + packetRece);
                    //***********************************************************DealRaw***************************************
                    if(this.manager.Separate == true)
                    {
                        // Example with "(" and ")": rest "" and received "(ab)(c" gives the packet
                        // "ab", then the next search starts at index 4, finds "(" but no ")", and
                        // sets rest to "(c"; the next read "d)" becomes "(cd)" and gives "cd".
                        // Text outside a begin/end pair, such as "x" in "x(ab)", is dropped.
                        packetRece = rest + packetRece;
                        rest = "";
                        int tmpindex = 0;
                        while(true)
                        {
                            int index_begin = packetRece.indexOf(this.manager.Separator_begin, tmpindex);
                            if(index_begin == -1){
                                break;
                            }
                            // The end separator is searched for only after the begin separator, so
                            // the same string can serve as both, e.g. "|ab|" gives "ab".
                            int index_end = packetRece.indexOf(this.manager.Separator_end, index_begin + this.manager.Separator_begin.length());
                            if(index_end == -1){
                                //未收完的包留待下次读取后拼接
                                rest = packetRece.substring(index_begin);
                                break;
                            }

                            String packetInner = packetRece.substring(index_begin + this.manager.Separator_begin.length(), index_end);
                            Packet packet = new Packet(packetInner);
                            this.manager.AppendToRece(packet);

                            // Resumes scanning just past this end separator so the next frame in
                            // the same read is found.
                            tmpindex = index_end + this.manager.Separator_end.length();

                        }
                    }
                    else
                    {
                        // Without separators, each decoded read becomes one packet as received.
                        Packet packet = new Packet(packetRece);
                        this.manager.AppendToRece(packet);
                    }
                    //***********************************************************DealRaw***************************************
                    //*********************************************************String********************************************************
                }
                //*********************************************************receProcess********************************************************
            }
            else if (count == -1)
            {
                //服务端关闭了连接，结束listen后重新连接
                client.close();
            }
        }
        else if (selectionKey.isWritable() && sendbuffer.hasRemaining())
        {
            //上次未写完的部分
            ((SocketChannel) selectionKey.channel()).write(sendbuffer);
        }
        else if (selectionKey.isWritable())
        {
            // Reached only when sendbuffer has no unwritten bytes, so a new packet is started only
            // after the previous one has been fully written.
            SocketChannel client = (SocketChannel) selectionKey.channel();
            //*********************************************************sendProcess********************************************************
            // Sending a message
            Packet packet = this.manager.PopSend();
            if (packet != null)
            {

                // Resets position to 0 and limit to capacity, discarding the fully written
                // previous packet, before the next one is filled in.
                sendbuffer.clear();

                //*********************************************************Bytes********************************************************
                if(this.manager.encoding == null)
                {
                    // Example: a 20000-byte packet with the default 16384 capacity gets a new
                    // 20000-byte buffer, which then stays in use.
                    if(packet.packetBytes.length > sendbuffer.capacity()){
                        sendbuffer = ByteBuffer.allocate(packet.packetBytes.length);
                    }
                    sendbuffer.put(packet.packetBytes);
                    LoggerUtil.Instance().info(this.manager.Name() + "\t" + "send\t" + HexToByte.byteToHex(packet.packetBytes));
                }
                //*********************************************************Bytes********************************************************

                //*********************************************************String********************************************************
                else
                {
                    String packetSend;
                    if(this.manager.Separate == true){
                        // Framing wraps the text, e.g. "ab" becomes "(ab)", so the receiving side
                        // can split it at the separators.
                        packetSend = this.manager.Separator_begin + packet.packetString + this.manager.Separator_end;
                    }
                    else{
                        packetSend = packet.packetString;
                    }

                    byte[] bytesSend = packetSend.getBytes(this.manager.encoding);
                    if(bytesSend.length > sendbuffer.capacity()){
                        sendbuffer = ByteBuffer.allocate(bytesSend.length);
                    }
                    sendbuffer.put(bytesSend);
                    LoggerUtil.Instance().info(this.manager.Name() + "\t" + "send\t" + packetSend);
                }
                //*********************************************************String********************************************************

                //bytebuffer切换为读模式
                sendbuffer.flip();
                // The channel may accept only part of the bytes; the rest stays between position
                // and limit, and the pending-write branch above sends it on later writable rounds.
                client.write(sendbuffer);
            }
            //*********************************************************sendProcess********************************************************
        }
    }
}
