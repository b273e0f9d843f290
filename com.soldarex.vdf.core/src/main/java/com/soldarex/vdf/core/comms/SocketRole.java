package com.soldarex.vdf.core.comms;

public enum SocketRole
{
	/**
	 * Client side of the pair; may use direct IPC instead of a socket.
	 */
	CLIENT,			// I should connect() in a client-server pair (or use direct IPC - no network sockets)
	SERVER			// I should bind() in a client-server pair
}
