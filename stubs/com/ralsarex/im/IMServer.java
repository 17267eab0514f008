/*
 * Stand-in for the IM server that IMInfoBean.pushNews (IMInterface.pushNews) writes to over a raw TCP
 * socket at the settings im/server/ip and im/server/port of wadeconfig.xml: no such server can be had
 * here, so this is a tiny TCP listener on 127.0.0.1 that reads the frames it is sent and records them.
 */
package com.ralsarex.im;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import com.ralsarex.appframework.common.Common;

/**
 * IM 服务器的替身。一帧为: int 长度(= 正文字节数 + 4), int 推送方式(IMFactory.IMSERVER_PUSHCODE, 4),
 * 正文(推送的信息列表的文本, 平台缺省字符集)。收到的每帧记入 getMessages, 并在标准输出打印一行。
 * <p>
 * 单独运行: java com.ralsarex.im.IMServer [端口], 端口缺省取 wadeconfig.xml 的 im/server/port。
 */
public class IMServer implements Runnable
{
	/** 收到的一帧 */
	public static class Message
	{
		public final int code;

		public final String text;

		Message(int code, String text)
		{
			this.code = code;
			this.text = text;
		}

		public String toString()
		{
			return code + " " + text;
		}
	}

	private final ServerSocket server;

	private final List messages = new ArrayList();

	private IMServer(int port) throws IOException
	{
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	/** 在 127.0.0.1:port 上启动; port 为 0 时取空闲端口 */
	public static IMServer start(int port) throws IOException
	{
		IMServer im = new IMServer(port);
		Thread thread = new Thread(im, "im-server-" + im.getPort());
		thread.setDaemon(true);
		thread.start();
		return im;
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	public void stop() throws IOException
	{
		server.close();
	}

	/** 至今收到的各帧(Message) */
	public synchronized List getMessages()
	{
		return new ArrayList(messages);
	}

	/** 等到收满 count 帧或超时, 返回收到的各帧 */
	public synchronized List waitFor(int count, long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while (messages.size() < count && System.currentTimeMillis() < end)
			wait(Math.max(1, end - System.currentTimeMillis()));
		return getMessages();
	}

	public void run()
	{
		while (!server.isClosed())
		{
			try
			{
				Socket socket = server.accept();
				try
				{
					read(socket);
				}
				finally
				{
					socket.close();
				}
			}
			catch (IOException e)
			{
				if (!server.isClosed())
					System.err.println("IM server stand-in: " + e);
			}
		}
	}

	private void read(Socket socket) throws IOException
	{
		DataInputStream in = new DataInputStream(socket.getInputStream());
		while (true)
		{
			int length;
			try
			{
				length = in.readInt();
			}
			catch (EOFException e)
			{
				return;
			}
			int code = in.readInt();
			byte[] body = new byte[length - 4];
			in.readFully(body);
			Message message = new Message(code, new String(body));
			System.out.println("IM server stand-in received: " + message);
			synchronized (this)
			{
				messages.add(message);
				notifyAll();
			}
		}
	}

	public static void main(String[] args) throws Exception
	{
		int port = Integer.parseInt(args.length > 0 ? args[0] : Common.getInstance().getConfig("im/server/port", "1234"));
		IMServer im = start(port);
		System.out.println("IM server stand-in listening on 127.0.0.1:" + im.getPort());
		Thread.currentThread().join();
	}
}
