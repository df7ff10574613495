package standin;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for a mobile receipt and label printer (a device, not rebuilt). It keeps every byte it
 * receives, follows the ESC/POS, CPCL and ZPL streams far enough to skip image data, and answers
 * the status requests the library sends (CPCL ESC f, ESC v, ESC/POS DLE EOT n and the GS ( H
 * process ID request) as a ready printer, one out of paper, a busy one (CPCL), or not at all.
 *
 * Run on its own: java stubs/standin/PrinterStandIn.java [port] [file] listens on 127.0.0.1
 * (port 9100 by default) and appends what it receives to the file (printer-out.bin).
 */
public class PrinterStandIn
{
	public enum Status { READY, PAPER_EMPTY, BUSY, SILENT }

	/** Where the replies go: a socket's output or a USB IN queue. */
	public interface ReplySink
	{
		void reply(byte[] data) throws IOException;
	}

	public volatile Status status = Status.READY;

	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private byte[] pending = new byte[0];
	private boolean lineStart = true;
	private int rasterLines;
	private int rasterWidthBytes;
	private int cuts;
	private OutputStream copy;
	private ServerSocket server;

	/**
	 * Takes bytes from the host and answers on the sink.
	 */
	public synchronized void feed(byte[] data, int offset, int length, ReplySink sink) throws IOException
	{
		received.write(data, offset, length);

		if(copy != null)
		{
			copy.write(data, offset, length);
			copy.flush();
		}

		byte[] all = Arrays.copyOf(pending, pending.length + length);
		System.arraycopy(data, offset, all, pending.length, length);

		int p = 0;

		while(p < all.length)
		{
			boolean wasLineStart = lineStart;
			int used = parse(all, p, sink);

			if(used == 0)
			{
				lineStart = wasLineStart;
				break;
			}

			p += used;
		}

		pending = Arrays.copyOfRange(all, p, all.length);
	}

	/**
	 * Consumes one command or one byte of text at p; 0 when the command is not complete yet.
	 */
	private int parse(byte[] b, int p, ReplySink sink) throws IOException
	{
		int left = b.length - p;
		int c = b[p] & 0xff;
		boolean wasLineStart = lineStart;

		lineStart = false;

		if(c == 0x1b && left >= 2)
		{
			switch(b[p + 1])
			{
				case 'f':
					answer(sink, new byte[] { (byte) (status == Status.PAPER_EMPTY ? 0x02 : status == Status.BUSY ? 0x01 : 0x00) });
					return 2;
				case 'v':
					answer(sink, "STAND-IN PRINTER".getBytes(StandardCharsets.ISO_8859_1));
					return 2;
				case '@': case 'm': case 'i':
					return 2;
				case 'p':
					return left >= 5 ? 5 : 0;
				case '*':
					if(left < 5)
						return 0;
					int columns = u(b, p + 3) + u(b, p + 4) * 256;
					int size = 5 + columns * (b[p + 2] >= 32 ? 3 : 1);
					return left >= size ? size : 0;
				default:
					return left >= 3 ? 3 : 0;
			}
		}

		if(c == 0x1d && left >= 2)
		{
			switch(b[p + 1])
			{
				case 'v':
				{
					if(left < 8)
						return 0;
					int width = u(b, p + 4) + u(b, p + 5) * 256, lines = u(b, p + 6) + u(b, p + 7) * 256;
					if(left < 8 + width * lines)
						return 0;
					rasterWidthBytes = width;
					rasterLines += lines;
					return 8 + width * lines;
				}
				case '(':
				{
					if(left < 5)
						return 0;
					int size = 5 + u(b, p + 3) + u(b, p + 4) * 256;
					if(left < size)
						return 0;
					if(b[p + 2] == 'H' && size == 11 && b[p + 5] == 48)
						answer(sink, new byte[] { 0x37, 0x22, b[p + 7], b[p + 8], b[p + 9], b[p + 10], 0 });
					return size;
				}
				case 'k':
				{
					if(left < 4)
						return 0;
					if(u(b, p + 2) >= 65)
						return left >= 4 + u(b, p + 3) ? 4 + u(b, p + 3) : 0;
					for(int i=p+3; i<b.length; i++)
						if(b[i] == 0)
							return i + 1 - p;
					return 0;
				}
				case 'V':
					if(left < 3 || (u(b, p + 2) >= 65 && left < 4))
						return 0;
					cuts++;
					return u(b, p + 2) >= 65 ? 4 : 3;
				case 'L':
					return left >= 4 ? 4 : 0;
				default:
					return left >= 3 ? 3 : 0;
			}
		}

		if(c == 0x10 && left >= 3 && b[p + 1] == 0x04)
		{
			int n = b[p + 2];
			boolean empty = status == Status.PAPER_EMPTY;
			answer(sink, new byte[] { (byte) (0x12 | (empty && n == 2 ? 0x20 : 0) | (empty && n == 4 ? 0x6c : 0)) });
			return 3;
		}

		if(c == 0x1b || c == 0x1d || c == 0x10)
			return 0;

		// A CPCL COMPRESSED-GRAPHICS line carries width * height bytes after its header.
		if(wasLineStart && c == 'C' && left >= 3 && b[p + 1] == 'G' && b[p + 2] == ' ')
		{
			int[] numbers = new int[4];
			int i = p + 3;

			for(int n=0; n<4; n++, i++)
			{
				for(; i < b.length && b[i] != ' '; i++)
					numbers[n] = numbers[n] * 10 + (b[i] - '0');

				if(i >= b.length)
					return 0;
			}

			int size = i - p + numbers[0] * numbers[1];
			return left >= size ? size : 0;
		}

		lineStart = c == '\n';
		return 1;
	}

	private void answer(ReplySink sink, byte[] reply) throws IOException
	{
		if(status != Status.SILENT)
			sink.reply(reply);
	}

	private static int u(byte[] b, int i)
	{
		return b[i] & 0xff;
	}

	public synchronized byte[] received()
	{
		return received.toByteArray();
	}

	/** What was received, as ISO-8859-1 text. */
	public String text()
	{
		return new String(received(), StandardCharsets.ISO_8859_1);
	}

	public synchronized int rasterLines()
	{
		return rasterLines;
	}

	public synchronized int rasterWidthBytes()
	{
		return rasterWidthBytes;
	}

	public synchronized int cuts()
	{
		return cuts;
	}

	/**
	 * Answers on the stream it reads from until the host closes it.
	 */
	public void serve(InputStream in, OutputStream out)
	{
		byte[] buffer = new byte[4096];

		try
		{
			for(int count; (count = in.read(buffer)) != -1; )
				feed(buffer, 0, count, data -> { out.write(data); out.flush(); });
		}
		catch (IOException e)
		{
			// The host closed the link.
		}
	}

	/**
	 * Listens on 127.0.0.1 at port and serves each connection on a thread of its own.
	 */
	public PrinterStandIn listen(int port) throws IOException
	{
		return listen(InetAddress.getLoopbackAddress(), port);
	}

	/** The same on another loopback address, such as 127.0.0.2 for a second printer. */
	public PrinterStandIn listen(InetAddress address, int port) throws IOException
	{
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new java.net.InetSocketAddress(address, port));

		Thread accept = new Thread(() -> {
			while(!server.isClosed())
			{
				try
				{
					Socket socket = server.accept();
					Thread connection = new Thread(() -> {
						try (Socket s = socket)
						{
							serve(s.getInputStream(), s.getOutputStream());
						}
						catch (IOException e)
						{
							// Closed.
						}
					}, "PrinterStandIn connection");
					connection.setDaemon(true);
					connection.start();
				}
				catch (IOException e)
				{
					// Closed.
				}
			}
		}, "PrinterStandIn");
		accept.setDaemon(true);
		accept.start();

		return this;
	}

	public void close() throws IOException
	{
		if(server != null)
			server.close();
	}

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
		String file = args.length > 1 ? args[1] : "printer-out.bin";
		PrinterStandIn printer = new PrinterStandIn();

		printer.copy = new FileOutputStream(file, true);
		printer.listen(port);
		System.out.println("Stand-in printer on 127.0.0.1:" + port + ", writing to " + file);

		Thread.currentThread().join();
	}
}
