/*
 * Opens one TCP connection with Netty to ConstStr.host and ConstStr.port, using a fresh NIO event
 * loop group on each call. The pipeline puts idle detection and NettyClientHandler ahead of the
 * string codecs, so the handler sees raw bytes. The connected channel is kept in socketChannel,
 * and the group shuts down when the connect throws or the channel later closes.
 */
package com.fenvirio.user.ui.views.netty

import android.util.Log
import com.fenvirio.user.ConstStr
import io.netty.bootstrap.Bootstrap
import io.netty.channel.ChannelInitializer
import io.netty.channel.ChannelOption
import io.netty.channel.FixedRecvByteBufAllocator
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioSocketChannel
import io.netty.handler.codec.string.StringDecoder
import io.netty.handler.codec.string.StringEncoder
import io.netty.handler.timeout.IdleStateHandler
import java.net.InetSocketAddress

class NettyClientBootstrap {
    private var socketChannel: SocketChannel? = null
    fun startNetty() {
        val eventLoopGroup = NioEventLoopGroup();
        val bootstrap = Bootstrap()
        bootstrap.channel(NioSocketChannel::class.java)
        // Every read gets a fixed 65535-byte buffer rather than an adaptively sized one.
        bootstrap.option(ChannelOption.RCVBUF_ALLOCATOR, FixedRecvByteBufAllocator(65535))
        // TCP_NODELAY disables Nagle's algorithm, so small frames such as heartbeats go out at
        // once.
        bootstrap.option(ChannelOption.TCP_NODELAY, true)
        bootstrap.group(eventLoopGroup)
        bootstrap.remoteAddress(ConstStr.host, ConstStr.port)
        bootstrap.handler(object : ChannelInitializer<SocketChannel>() {
            override fun initChannel(socketChannel: SocketChannel) {
                // Times are in seconds: reader idle after 20, writer idle after 5 and all idle
                // after 15. The writer event drives the handler's heartbeat.
                socketChannel.pipeline().addLast(IdleStateHandler(20, 5, 15))
                socketChannel.pipeline().addLast(NettyClientHandler())
                socketChannel.pipeline().addLast("decoder", StringDecoder())
                socketChannel.pipeline().addLast("encoder", StringEncoder())

            }
        })
        try {
            // sync() blocks the caller until the connect completes and rethrows any failure into
            // the catch below.
            val future = bootstrap.connect(InetSocketAddress( ConstStr.host,ConstStr.port)).sync()
            if (future.isSuccess) {
                Log.d("startNetty", "连接成功----")
                socketChannel = future.channel() as SocketChannel;
                // Each connection has its own group; it stops once that connection closes.
                future.channel().closeFuture().addListener { eventLoopGroup.shutdownGracefully() }
            } else {
                 startNetty();
            }

        } catch (e: Exception) {
            eventLoopGroup.shutdownGracefully()
            e.printStackTrace()
        }
    }

}
