/*
 * Runs the TCP server that takes locker commands, one command per line and one response line per
 * command. start builds a Netty pipeline on a fixed port and blocks until the port is bound. stop
 * shuts down both thread groups and waits for the server channel to close, so it needs a
 * successful start first. UserOperation is the event the command handler posts on the shared event
 * bus on login and logout.
 */
package com.fenmera.elocker.console.core.tcp.server;

import com.fenmera.elocker.console.hardware.ManagedEventBus;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.util.CharsetUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockerServer {
    private static final transient Logger LOGGER = LoggerFactory.getLogger(LockerServer.class);
    private int tcpPort = 8080;
    private ServerBootstrap server;
    private ChannelFuture serverChannelFuture;
    private NioEventLoopGroup serverBossGroup;
    private NioEventLoopGroup serverWorkerGroup;
    private ManagedEventBus eventBus;

    public LockerServer(ManagedEventBus eventBus) {
        this.eventBus = eventBus;
    }

    public void start() throws Exception {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Starting server at {}.", tcpPort);
        }

        // One pool of two threads accepts connections and another of two serves every accepted
        // channel.
        serverBossGroup = new NioEventLoopGroup(2);
        serverWorkerGroup = new NioEventLoopGroup(2);

        server = new ServerBootstrap();
        server = server.group(serverBossGroup, serverWorkerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    public void initChannel(SocketChannel ch) throws Exception {
                        // Inbound order is: split bytes at line endings, decode UTF-8, run the
                        // command, then the last handler writes the response; that write travels
                        // back toward the head through StringEncoder, which turns the string into
                        // UTF-8 bytes.
                        ch.pipeline().addLast(new LineBasedFrameDecoder(80 * 1024));//max size = 80k byte
                        ch.pipeline().addLast(new StringDecoder(CharsetUtil.UTF_8));
                        ch.pipeline().addLast(new StringEncoder(CharsetUtil.UTF_8));
                        ch.pipeline().addLast(new InvokeProcessHandler(eventBus));
                        ch.pipeline().addLast(new ChannelInboundHandlerAdapter() {
                            @Override
                            public void channelActive(ChannelHandlerContext ctx) throws Exception {
                                super.channelActive(ctx);
                            }

                            @Override
                            public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
                                // Each response gets a CR LF terminator so the client can split
                                // responses by line; writes stay buffered until
                                // channelReadComplete flushes them.
                                ChannelFuture cf = ctx.write(msg + "\r\n");
                                if (cf.cause() != null) {
                                    LOGGER.warn("Send failed: " + cf.cause());
                                }
                            }

                            @Override
                            public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
                                ctx.flush();
                            }

                            public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
                                super.exceptionCaught(ctx, cause);
                                LOGGER.warn("Locker console occur an error", cause);
                            }
                        });
                    }
                })
                .option(ChannelOption.SO_BACKLOG, 128)
                .childOption(ChannelOption.SO_KEEPALIVE, true);

        try {
            // sync blocks the caller until the port is bound or binding fails.
            serverChannelFuture = server.bind(tcpPort).sync();
        } catch (Exception e) {
            // a failed bind leaves no server for stop, so its threads end here
            serverBossGroup.shutdownGracefully();
            serverWorkerGroup.shutdownGracefully();
            throw e;
        }
    }

    public void stop() throws Exception {
        // Shutting down the groups closes the server channel, and the sync then waits for that
        // close.
        serverBossGroup.shutdownGracefully();
        serverWorkerGroup.shutdownGracefully();
        serverChannelFuture.channel().closeFuture().sync();
    }

    public static class UserOperation {
        /**
         * Carries only the operation type, not which user it concerns.
         */
        public final UserOperationType type;

        public static enum UserOperationType {
            LOGIN, LOGOUT
        }

        public UserOperation(UserOperationType type) {
            this.type = type;
        }
    }
}
