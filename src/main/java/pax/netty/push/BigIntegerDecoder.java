/*
 * Netty inbound decoder that turns each complete length-prefixed frame into one BigInteger, the
 * inverse of NumberEncoder.
 */
package pax.netty.push;

import java.math.BigInteger;
import java.util.List;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.CorruptedFrameException;

/**
 * 数字解码:'F' + 4字节长度 + BigInteger.toByteArray(),数据不全时等待
 */
public class BigIntegerDecoder extends ByteToMessageDecoder {

	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
		// Five bytes cover the magic byte plus the four-byte length; with fewer, nothing can be
		// inspected yet.
		if (in.readableBytes() < 5) {
			return;
		}
		in.markReaderIndex();
		int magic = in.readUnsignedByte();
		if (magic != 'F') {
			in.resetReaderIndex();
			throw new CorruptedFrameException("Invalid magic number: " + magic);
		}
		int length = in.readInt();
		if (length <= 0) {
			throw new CorruptedFrameException("Invalid length: " + length);
		}
		// Rewinds to the magic byte so the whole frame is reread when more data arrives; e.g.
		// length 3 with only 2 bytes present emits nothing.
		if (in.readableBytes() < length) {
			in.resetReaderIndex();
			return;
		}
		byte[] data = new byte[length];
		in.readBytes(data);
		out.add(new BigInteger(data));
	}
}
