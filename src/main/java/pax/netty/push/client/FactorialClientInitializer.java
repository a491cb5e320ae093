/*
 * Builds each client channel's pipeline so that bytes are gzip-compressed on the wire, converted
 * to and from numbers by the codec, and handed to a new FactorialClientHandler.
 */
package pax.netty.push.client;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.compression.ZlibCodecFactory;
import io.netty.handler.codec.compression.ZlibWrapper;

import pax.netty.push.BigIntegerDecoder;
import pax.netty.push.NumberEncoder;

public class FactorialClientInitializer extends ChannelInitializer<SocketChannel> {
    @Override
    public void initChannel(SocketChannel ch) {
        ChannelPipeline pipeline = ch.pipeline();

        // Enable stream compression
        pipeline.addLast(ZlibCodecFactory.newZlibEncoder(ZlibWrapper.GZIP));
        // Placed ahead of the number codec, so inbound bytes are decompressed before
        // BigIntegerDecoder sees them and outbound bytes from NumberEncoder are compressed last;
        // the peer must also use gzip.
        pipeline.addLast(ZlibCodecFactory.newZlibDecoder(ZlibWrapper.GZIP));

        // Add the number codec first,
        pipeline.addLast( new BigIntegerDecoder());
        pipeline.addLast( new NumberEncoder());

        // and then business logic, with a new handler for every channel.
        pipeline.addLast(new FactorialClientHandler());
    }
}
