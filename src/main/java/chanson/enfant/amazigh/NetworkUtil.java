package chanson.enfant.amazigh;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class NetworkUtil
{
	/**
	 * True when a network interface other than the loopback is up.
	 */
	public static boolean isAvailable()
	{
		try
		{
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				if (networkInterface.isUp() && !networkInterface.isLoopback())
				{
					return true;
				}
			}
		}
		catch (SocketException e)
		{
			// no interface could be read
		}
		return false;
	}
}
