/*
 * Handles events on the channel built by NettyClientBootstrap. It sends a LOGIN JSON message when
 * the channel becomes active and a PING on each writer-idle event, logs incoming bytes as UTF-8
 * text, and opens a new connection when the channel goes inactive. Both messages come from
 * sendMessage, which builds them from the stored user id.
 */
package com.fenvirio.user.ui.views.netty

import android.util.Log
import com.google.gson.Gson
import com.fenvirio.user.bean.MessageData
import com.fenvirio.user.sp.SP
import com.fenvirio.user.utils.MD5Util
import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.handler.timeout.IdleState
import io.netty.handler.timeout.IdleStateEvent
import io.netty.util.CharsetUtil
import io.netty.util.ReferenceCountUtil

class NettyClientHandler : SimpleChannelInboundHandler<ByteBuf>() {
    /**
     * Each handler has its own bootstrap, and each startNetty on it creates a new connection with
     * its own event loop group.
     */
    private var nettyClient: NettyClientBootstrap = NettyClientBootstrap()
    override fun channelRead0(ctx: ChannelHandlerContext?, msg: ByteBuf) {
        // The handler sits before StringDecoder in the pipeline, so it receives a raw ByteBuf and
        // decodes the text itself.
        val text = msg.toString(CharsetUtil.UTF_8);
        Log.d("channelRead0++++++", text);
        ReferenceCountUtil.release(text)
    }

    override fun userEventTriggered(ctx: ChannelHandlerContext, evt: Any) {
        if (evt is IdleStateEvent) {
            when (evt.state()) {
                IdleState.READER_IDLE -> Log.d("channelRead0", "进来了2---")
                IdleState.WRITER_IDLE -> {
                    // Heartbeats are sent only after a user id is stored. With a 5-second writer
                    // idle time, a quiet logged-in channel gets a PING about every 5 seconds.
                    if (SP.getAccountSP().getString("userId").isNotEmpty()) {
                        ctx.writeAndFlush(heartbeat());
                    }
                }
                IdleState.ALL_IDLE -> Log.d("channelRead0", "进来了1---")
            }
        }
    }

    private fun heartbeat(): ByteBuf {
        val data = sendMessage("PING")
        // Writes go through ctx, so they start at this handler and never pass the StringEncoder
        // placed after it. That is why the JSON is wrapped as bytes here.
        return Unpooled.wrappedBuffer(data.toByteArray(CharsetUtil.UTF_8))
    }

    override fun channelActive(ctx: ChannelHandlerContext?) {
        super.channelActive(ctx)
        val data = sendMessage("LOGIN")
        val buffer = Unpooled.wrappedBuffer(data.toByteArray(CharsetUtil.UTF_8))
        // With no stored user id, sendMessage returns an empty string, so this writes a zero-byte
        // buffer.
        ctx!!.writeAndFlush(buffer)
    }

    private fun sendMessage(type: String): String {
        if (SP.getAccountSP().getString("userId").isEmpty())
            return "";
        var param = MessageData();
        param.clientId = SP.getAccountSP().getString("userId")
        param.type = type;
        param.data.userName = "appUser";
        // The password is an MD5 of the client id joined with a fixed salt literal, so it is
        // identical on every message for the same user.
        param.data.password = MD5Util.MD5(param.clientId + "YOUR_SALT")
        return Gson().toJson(param)
    }

    override fun channelInactive(ctx: ChannelHandlerContext) {
        super.channelInactive(ctx)
        Log.d("channelRead0", "进来了3---")
        // Every disconnect, including one caused by the close in exceptionCaught, starts a fresh
        // connection attempt from here.
        nettyClient.startNetty()
    }

    override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
        super.exceptionCaught(ctx, cause)
        Log.d("channelRead0", "进来了4---")
        // Closing leads to channelInactive, which reconnects once.
        ctx.close()
        cause.printStackTrace()
    }
}
