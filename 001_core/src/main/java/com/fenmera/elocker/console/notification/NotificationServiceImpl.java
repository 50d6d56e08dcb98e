/*
 * Runs a TCP server whose clients only receive. Each accepted connection joins a channel group,
 * and broadcast writes one JSON line to every member. start must run first, because it creates the
 * event loop groups and the bound server channel that stop shuts down and closes.
 */
package com.fenmera.elocker.console.notification;

import com.alibaba.fastjson.JSON;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.util.CharsetUtil;
import io.netty.util.concurrent.GlobalEventExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

/**
 * A netty server on notification.port; every client that connects receives each broadcast line.
 */
public class NotificationServiceImpl implements INotificationService {
    private static final transient Logger LOGGER = LoggerFactory.getLogger(NotificationServiceImpl.class);

    @Value("${notification.port}")
    private int tcpPort;

    /**
     * Filled as clients connect, and read by broadcast and stop.
     */
    private ChannelGroup clients = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
    private ChannelFuture serverChannelFuture;
    private NioEventLoopGroup serverBossGroup;
    private NioEventLoopGroup serverWorkerGroup;

    @Override
    public void start() throws Exception {
        LOGGER.debug("Starting notification server at {}.", tcpPort);
        // One thread accepts connections, and one handles the I/O of all clients.
        serverBossGroup = new NioEventLoopGroup(1);
        serverWorkerGroup = new NioEventLoopGroup(1);
        // sync waits for the bind, so start returns only once tcpPort is listening and throws if
        // the port cannot be bound.
        serverChannelFuture = new ServerBootstrap().group(serverBossGroup, serverWorkerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    public void initChannel(SocketChannel ch) throws Exception {
                        // Lets the String that broadcast writes go out on the channel as UTF-8
                        // bytes.
                        ch.pipeline().addLast(new StringEncoder(CharsetUtil.UTF_8));
                        // The group drops a channel by itself once it closes.
                        clients.add(ch);
                    }
                })
                .bind(tcpPort).sync();
    }

    @Override
    public void stop() throws Exception {
        // Clients are closed first and then both loops are shut down; the last line blocks until
        // the server channel has closed.
        clients.close();
        serverBossGroup.shutdownGracefully();
        serverWorkerGroup.shutdownGracefully();
        serverChannelFuture.channel().closeFuture().sync();
    }

    @Override
    public void broadcast(String prefix, Object obj) {
        // The trailing CR LF lets a line reader split the messages. For example, the prefix
        // "boxClosed" with a one-box list arrives as "boxClosed [...]" followed by CR LF.
        clients.writeAndFlush(prefix + " " + JSON.toJSONString(obj) + "\r\n");
    }
}
