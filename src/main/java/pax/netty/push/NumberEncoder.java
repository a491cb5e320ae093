/*
 * Writes any Number as a frame that BigIntegerDecoder can read, widening non-BigInteger values
 * through longValue.
 */
package pax.netty.push;

import java.math.BigInteger;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * 数字编码:'F' + 4字节长度 + BigInteger.toByteArray()
 */
public class NumberEncoder extends MessageToByteEncoder<Number> {

	@Override
	protected void encode(ChannelHandlerContext ctx, Number msg, ByteBuf out) {
		// Fractional types are truncated here: a Double of 2.9 is sent as 2.
		BigInteger v = msg instanceof BigInteger ? (BigInteger) msg : BigInteger.valueOf(msg.longValue());
		byte[] data = v.toByteArray();
		out.writeByte((byte) 'F');
		out.writeInt(data.length);
		out.writeBytes(data);
	}
}
