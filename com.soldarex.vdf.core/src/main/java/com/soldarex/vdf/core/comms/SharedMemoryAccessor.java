/*
 * Wraps three shared resources: a named data segment, an 8-byte segment holding a long generation
 * counter, and a named mutex. Callers lock the mutex, get a ByteBuffer over the data, and then
 * unlock. The in-process constructor opens everything by name at once. The pipe constructor opens
 * nothing until exists(), size() or lock() runs reset(), which asks the server for the names
 * first. create() and resize() send server requests and reopen the segments with the names the
 * server replies with. The `locked` flag is shared by every lock and unlock variant: a lock takes
 * the mutex only when it is clear, and every unlock clears it.
 */
package com.soldarex.vdf.core.comms;

import com.soldarex.vdf.core.vdsIntf.SharedMemory;
import com.soldarex.vdf.core.vdsIntf.SharedMemory.Access;
import com.soldarex.vdf.core.vdsIntf.SharedMemoryFactory;
import com.soldarex.vdf.core.vdsIntf.SharedMemoryType;
import com.soldarex.vdf.core.vdsIntf.SharedMutex;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import ml.bd.BufferDescriptors;
import ml.vds.VDSRequests;
import ml.vds.VDSRequests.ClearPortableSharedMemoryConfiguration;
import ml.vds.VDSRequests.CreateServerSharedMemory;
import ml.vds.VDSRequests.FindServerSharedMemory;
import ml.vds.VDSRequests.GetPortableSharedMemoryConfiguration;
import ml.vds.VDSRequests.ResizeServerSharedMemory;
import ml.vds.VDSRequests.SetPortableSharedMemoryConfiguration;
import ml.vds.sharedMemorySync.PortableSharedMemoryConfig.PortableSharedMemoryConfiguration;
import ml.vds.sharedMemorySync.SharedMemoryManager.SharedMemoryModifiedEvent;

import org.eclipse.fx.core.log.Logger;
import org.eclipse.fx.core.log.LoggerCreator;

public class SharedMemoryAccessor
{
	private static Logger logger = LoggerCreator.createLogger( SharedMemoryAccessor.class );
	
	/**
	 * Null selects in-process mode in exists() and getConfiguration(); every server request in
	 * this class is sent through this pipe.
	 */
	private AMessagePipeRequestReply requestReplyPipe;
	/**
	 * Set only by the pipe constructor, and only when the server lookup succeeds; while null, the
	 * ranged unlock() sends no modification event.
	 */
	private AMessagePipeEventSender memoryEventSenderPipe;
	/**
	 * Never null, because both constructors turn null into an empty string; exists() treats the
	 * empty id as "no memory".
	 */
	private String serverMemoryId;
	private SharedMutex mutex;
	private SharedMemory memory;
	/**
	 * Holds a single long that generation(), nextGeneration(), the generation-waiting lock() and
	 * the ranged unlock() read.
	 */
	private SharedMemory generationMemory;
	/**
	 * Picks the FILE segment type in init() and gates resize(); reset() and create() overwrite it
	 * with the value the server reports.
	 */
	private boolean resizable;
	/**
	 * Enables the generation wait in lock() and the modification event in unlock(); it changes
	 * only after a server reply or request succeeds.
	 */
	private boolean portable;
	/**
	 * True only after init() has opened the mutex and both segments; exists() uses it to decide
	 * whether to reopen.
	 */
	private boolean valid;
	/**
	 * True from a successful lock until the next unlock, while this accessor holds the mutex.
	 */
	private boolean locked;
	
	
	
	/**
	 * In-process mode: there is no pipe, so no events are sent and portable stays false. The
	 * result of init() is dropped; success shows only through `valid`.
	 */
	public SharedMemoryAccessor(String serverMemoryId, String memoryName, long size, String generationMemoryName, String mutexName, boolean resizable)
	{
		requestReplyPipe = null;
		this.serverMemoryId = (serverMemoryId!=null ? serverMemoryId : "");
		memory = null;
		generationMemory = null;
		this.memoryEventSenderPipe = null;
		this.portable = false;
		this.resizable = resizable;
		valid = false;
		locked = false;
		
		init( memoryName, size, generationMemoryName, mutexName );
	}
	
	/**
	 * Pipe mode: no segment is opened here, so the first exists(), size() or lock() call goes
	 * through reset() to discover the names.
	 */
	public SharedMemoryAccessor(AMessagePipeRequestReply requestReplyPipe, String serverMemoryId, boolean resizable)
	{
		this.requestReplyPipe = requestReplyPipe;
		this.memoryEventSenderPipe = null;
		this.serverMemoryId = (serverMemoryId!=null ? serverMemoryId : "");
		memory = null;
		generationMemory = null;
		this.portable = false;
		this.resizable = resizable;
		valid = false;
		locked = false;
		
		if( requestReplyPipe != null )
		{
			AMessagePipeProvider provider = requestReplyPipe.getContext().getMessagePipeProvider();
			// Looks up the server at the pipe's address, waiting up to 15 s, to get the address
			// used for memory events. Failure is only logged.
			ServerDescriptor desc = ServerRegistry.instance().findServer( requestReplyPipe.getContext().getAddress(), ServerRegistry.VDS_PROTOCOL_VERSION, Timeout.seconds( 15 ) );
			if( desc != null )
			{
				this.memoryEventSenderPipe = provider.getEventSender( desc.getMemoryAddress(), "", SocketRole.CLIENT );
			}
			else
			{
				logger.warning( "Did not find server for shared memory event sending!" );
			}
		}
	}

	public String getSharedMemoryId()
	{
		return serverMemoryId;
	}
	
	/**
	 * Only warns; a mutex still held at collection is not released here.
	 */
	protected void finalize() throws Throwable
	{
		if( locked )
		{
			System.err.println( "*** warning, finalized SharedMemoryAccessor(" + serverMemoryId + ") without #unlocking!" );
		}
	}
	
	/**
	 * Opens in the order mutex, data, generation. On a failure it closes whatever it opened
	 * earlier in that call, so a false result leaves nothing open. It returns the new value of
	 * `valid`.
	 */
	protected boolean init(String memoryName, long size, String generationMemoryName, String mutexName)
	{
		if ((memoryName == null || memoryName.isEmpty())
				|| (generationMemoryName == null || generationMemoryName.isEmpty())
				|| (mutexName == null || mutexName.isEmpty())) {
			logger.error("invalid SharedMemoryAccessor state: need valid Memory and Generation and Mutex names");
			return false;
		}
		
		mutex = new SharedMutex( mutexName );
		if( !mutex.open() )
		{
			valid = false;
			return false;
		}
		
		// A resizable segment is file-backed; otherwise the factory gets UNKNOWN and chooses the
		// type itself.
		SharedMemoryType type = resizable ? SharedMemoryType.FILE : SharedMemoryType.UNKNOWN;
		
		// An existing data segment is reused when its type matches. reset() sets memory to null
		// first, so a reset always builds a fresh one.
		if( memory == null || memory.getType() != type )
		{
			memory = SharedMemoryFactory.make( memoryName, size, type );
		}
		if( memory == null || !memory.open() )
		{
			mutex.close();
			valid = false;
			return false;
		}
		if( generationMemory == null )
		{
			// Eight bytes is exactly one long, the generation counter.
			generationMemory = SharedMemoryFactory.make( generationMemoryName, 8, SharedMemoryType.ANON );
		}
		if( generationMemory == null || !generationMemory.open() )
		{
			memory.close();
			mutex.close();
			valid = false;
			return false;
		}
		
		valid = true;
		return true;
	}

	/**
	 * Returns false if the request fails or the server says the id does not exist. The reply's
	 * resizable and portable values are stored before reopening, so init() picks the segment type
	 * the server uses.
	 */
	public boolean reset()
	{
		// Query the server for the shared memory and generation, then open it
		FindServerSharedMemory findMessage = FindServerSharedMemory.newBuilder()
		                                                           .setIdentifier( serverMemoryId )
		                                                           .build();
		FindServerSharedMemory.Reply.Builder findReply = FindServerSharedMemory.Reply.newBuilder();  
		if( !MessageUtils.sendReceive( requestReplyPipe, findMessage, findReply, Timeout.typical() ) )
		{
			logger.warning( "Failed to discover shared memory: " + serverMemoryId );
			return false;
		}
		if( !findReply.getExists() ) return false;
		
		resizable = findReply.getResizable();
		// Portable means the reply's oneof case is PORTABLE_CONFIGURATION; any other case means
		// not portable.
		portable = (findReply.getIsPortableCase() == FindServerSharedMemory.Reply.IsPortableCase.PORTABLE_CONFIGURATION);
		return reset( findReply.getMemoryName(), findReply.getSize(), findReply.getGenerationMemoryName(), findReply.getMutexName() );
	}
	
	/**
	 * Closes both segments and the mutex before reopening so init() builds new handles.
	 */
	protected boolean reset(String memoryName, long size, String generationMemoryName, String mutexName)
	{
		if( generationMemory != null )
		{
			generationMemory.close();
			generationMemory = null;
		}
		if( memory != null )
		{
			memory.close();
			memory = null;
		}
		if( mutex != null )
		{
			mutex.close();
		}
		// init() returns early without touching `valid` when a name is empty, so clearing it here
		// is what marks the accessor invalid in that case.
		valid = false;
		return init( memoryName, size, generationMemoryName, mutexName );
	}
	
	public boolean exists()
	{
		// Nothing to do if no server memory id!
		if( serverMemoryId.isEmpty() ) return false;
		
		// If we're running in-proc, then everything should already be set up
		if( requestReplyPipe == null )
		{
			// An earlier init() failed but the segment objects survive, so they are reopened with
			// their own ids, current size and mutex path. size() does not call back into exists()
			// here, because memory is non-null.
			if( !valid && memory != null && generationMemory != null )
			{
				return init( memory.getId(), size(), generationMemory.getId(), mutex.getPath() );
			}
			else if( (memory == null || memory.getId().isEmpty()) || (generationMemory == null || generationMemory.getId().isEmpty()) )
			{
				logger.error( "Invalid SharedMemoryAccessor setup: neither requestReplyPipe nor server memory id provided" );
				return false;
			}
			
			return true;
		}

		// Even if our memory/generation pointers are non-null, we might not have a valid handle to shared memory
		// so check for valid again, if it's not valid, then we'll do the full reset again
		if( memory != null && generationMemory != null && valid ) return true;

		// Query the server for the shared memory and generation, then open it
		return reset();
	}
	
	public long size()
	{
		// Returns 0 when no handle exists and the server lookup or in-process reopen fails.
		if( memory == null && !exists() ) return 0;
		return memory.getSize();
	}
	
	/**
	 * Sends a create request for this id with the current resizable flag. When the server answers
	 * with an error, the code tries to open whatever the server already holds under this id and
	 * then applies config; a null config clears it.
	 */
	public boolean create(long size, PortableSharedMemoryConfiguration config)
	{
		if( requestReplyPipe == null )
		{
			if( serverMemoryId.isEmpty() ) return false;
			// Creating memory without a server pipe is not supported
			assert( false );
		}
		
		CreateServerSharedMemory createMessage = CreateServerSharedMemory.newBuilder()
		                                                                 .setIdentifier( serverMemoryId )
		                                                                 .setSize( size )
		                                                                 .setResizable( resizable )
		                                                                 .build();
		
		CreateServerSharedMemory.Reply.Builder createReply = CreateServerSharedMemory.Reply.newBuilder();
		VDSRequests.Error.Builder createError = VDSRequests.Error.newBuilder();
		if( !MessageUtils.sendReceive( requestReplyPipe, createMessage, createReply, createError, Timeout.typical() ) )
		{
			logger.error( "Failed to create shared memory" );
			return false;
		}
		// A populated error builder means the server sent an error instead of a reply.
		if( createError.isInitialized() )
		{
			if( !reset() )
			{
				logger.error( "Failed to create shared memory: " + createError.getMessage() );
				return false;
			}
			return setConfiguration( config );
		}
		
		resizable = createReply.getResizable();
		if( config != null )
		{
			// The configuration result is ignored here; create() succeeds or fails on init()
			// alone.
			setConfiguration( config );
		}
		else
		{
			portable = false;
		}
		
		return init( createReply.getMemoryName(), createReply.getSize(), createReply.getGenerationMemoryName(), createReply.getMutexName() );
	}
	
	/**
	 * If nothing exists yet, it creates the segment at the new size with no portable config.
	 * Otherwise the server resizes it, and reset() closes the old handles and opens the names from
	 * the reply, which may differ from the old ones.
	 */
	public boolean resize(long size)
	{
		if( !resizable )
		{
			logger.error( "Shared memory buffer " + serverMemoryId + " is not resizable" );
			return false;
		}
		
		if( requestReplyPipe == null )
		{
			if( serverMemoryId.isEmpty() ) return false;
			// Resizing memory without a server pipe is not supported
			assert( false );
		}
		
		if( !exists() ) return create( size, null );
		
		ResizeServerSharedMemory resizeMessage = ResizeServerSharedMemory.newBuilder()
				.setIdentifier( serverMemoryId )
				.setSize( size )
				.build();
		
		ResizeServerSharedMemory.Reply.Builder resizeReply = ResizeServerSharedMemory.Reply.newBuilder();
		VDSRequests.Error.Builder resizeError = VDSRequests.Error.newBuilder();
		if( !MessageUtils.sendReceive( requestReplyPipe, resizeMessage, resizeReply, resizeError, Timeout.typical() ) )
		{
			logger.error( "Failed to resize shared memory (comms error)" );
			return false;
		}
		if( resizeError.isInitialized() )
		{
			logger.error( "Failed to resize shared memory for " + serverMemoryId + " to " + size + ": " + resizeError.getMessage() );
			return false;
		}
		
		return reset( resizeReply.getMemoryName(), resizeReply.getSize(), resizeReply.getGenerationMemoryName(), resizeReply.getMutexName() );
	}
	
	/**
	 * A non-null config is sent to the server; null clears the server's config. portable changes
	 * only when the request succeeds.
	 */
	public boolean setConfiguration(PortableSharedMemoryConfiguration config)
	{
		if( config != null )
		{
			SetPortableSharedMemoryConfiguration command = SetPortableSharedMemoryConfiguration.newBuilder()
			                                                                                   .setIdentifier( serverMemoryId )
			                                                                                   .setConfiguration( config )
			                                                                                   .build();
			
			SetPortableSharedMemoryConfiguration.Reply.Builder reply = SetPortableSharedMemoryConfiguration.Reply.newBuilder();

			if( !MessageUtils.sendReceive( requestReplyPipe, command, reply, Timeout.typical() ) ) return false;
			portable = true;
			return true;
		}
		else
		{
			ClearPortableSharedMemoryConfiguration command = ClearPortableSharedMemoryConfiguration.newBuilder()
			                                                                                       .setIdentifier( serverMemoryId )
			                                                                                       .build();
			
			ClearPortableSharedMemoryConfiguration.Reply.Builder reply = ClearPortableSharedMemoryConfiguration.Reply.newBuilder();

			if( !MessageUtils.sendReceive( requestReplyPipe, command, reply, Timeout.typical() ) ) return false;
			portable = false;
			return true;
		}
	}
	
	/**
	 * Fills config from the server and returns whether the memory is portable. A NotPortable
	 * answer merges the default instance and returns false. A failed request leaves config
	 * untouched and returns the previous flag.
	 */
	public boolean getConfiguration( PortableSharedMemoryConfiguration.Builder config )
	{
		// For in-proc, the caller should handle this; we'll return our overall state
		if( requestReplyPipe == null ) return portable;
		
		GetPortableSharedMemoryConfiguration command = GetPortableSharedMemoryConfiguration.newBuilder()
		                                                                                   .setIdentifier( serverMemoryId )
		                                                                                   .build();
		
		GetPortableSharedMemoryConfiguration.Reply.Builder reply = GetPortableSharedMemoryConfiguration.Reply.newBuilder();
		GetPortableSharedMemoryConfiguration.NotPortable.Builder notPortable = GetPortableSharedMemoryConfiguration.NotPortable.newBuilder();

		if( MessageUtils.sendReceive( requestReplyPipe, command, reply, notPortable, Timeout.typical() ) )
		{
			if( reply.isInitialized() )
			{
				config.mergeFrom( reply.getConfiguration() );
				portable = true;
			}
			else
			{
				config.mergeFrom( PortableSharedMemoryConfiguration.getDefaultInstance() );
				portable = false;
			}
		}
		else
		{
			logger.error( "Failed to fetch portable configuration for " + serverMemoryId );
		}

		return portable;
	}
	
	public ByteBuffer lock(Access access, Timeout waitFor)
	{
		// The flag is not cleared automatically, so it is reset here to keep an earlier timeout
		// from showing.
		if( waitFor != null ) waitFor.setTimedOut( false );
		
		if( memory == null && !exists() ) return null;
		
		// If this callee has not locked all memory segments, then lock the mutex
		if( !locked )
		{
			try
			{
				locked = (waitFor != null ? mutex.lock( Timeout.getMs( waitFor ) ) : mutex.lock());
			}
			catch (TimeoutException e)
			{
				waitFor.setTimedOut( true );
				return null;
			}
		}

		return( locked ? memory.attach( access ) : null );
	}
	
	/**
	 * When a non-zero generation is asked for on portable memory, it polls every 50 ms and takes
	 * the mutex each time to read the counter. For example, asking for 5 while the counter reads 3
	 * releases the mutex and retries. A reading of 5, or of 7 (logged as skipped), keeps the mutex
	 * and attaches. actualGeneration receives the last value read, or 0 if none was read.
	 */
	public ByteBuffer lock(Access access, long generation, AtomicLong actualGeneration, Timeout waitFor)
	{
		if( waitFor != null ) waitFor.setTimedOut( false );
		if( actualGeneration != null ) actualGeneration.set( 0 );

		if( memory == null && !exists() ) return null;

		// If the caller set a specific generation, and we're portable and we haven't already attached
		// then we're waiting for the shared memory to populate
		if( (generation != 0) && portable && !locked )
		{
			if( requestReplyPipe.getContext().isDebug() ) logger.info( "Waiting for " + serverMemoryId + " generation " + generation );
			long start = System.currentTimeMillis();
			while( true )
			{
				// Breaking out leaves `locked` false, so the plain mutex lock below gets one more
				// try.
				if( !mutex.lock() )
				{
					logger.error( "Failed to lock mutex... something's wrong" );
					break;
				}
				
				ByteBuffer ptr = generationMemory.attach( Access.Read );
				if( ptr != null )
				{
					long currentGeneration = ptr.getLong();
					if( actualGeneration != null ) actualGeneration.set( currentGeneration );
					generationMemory.detach();
					
					if( currentGeneration < generation )
					{
						// The requested generation hasn't prepared the shared memory yet
						if( requestReplyPipe.getContext().isDebug() ) logger.info( "... generation not yet ready, still at " + currentGeneration );
						mutex.unlock();
					}
					else if( currentGeneration == generation )
					{
						// Generation is correct!
						if( requestReplyPipe.getContext().isDebug() ) logger.info( "... generation ready" );
						locked = true;
						break;
					}
					else if( currentGeneration> generation )
					{
						// Generation has moved past our target!
						if( requestReplyPipe.getContext().isDebug() ) logger.warning( "... generation " + generation + "  skipped to " + currentGeneration );
						locked = true;
						break;
					}
				}
				else
				{
					mutex.unlock();
				}
				
				// Every path that reaches this check has released the mutex in the current pass,
				// so a timeout or interrupt returns with the mutex not held.
				if( (waitFor != null) && ((System.currentTimeMillis() - start) >= waitFor.getMs()) )
				{
					waitFor.setTimedOut( true );
					logger.error( "timed out waiting to see generation " + generation + " at " + waitFor.getMs() );
					return null;
				}
				
				// Sleep until we look again for the right data
				try { Thread.sleep( 50 ); } catch (InterruptedException e) { return null; }
			}
		}
		
		// If this callee has not locked all memory segments, then lock the mutex
		if( !locked )
		{
			// Here the timeout only sets the flag; `locked` stays false, so the method returns
			// null.
			try
			{
				locked = (waitFor != null ? mutex.lock( waitFor.getMs() ) : mutex.lock());
			}
			catch (TimeoutException e)
			{
				waitFor.setTimedOut( true );
			}
		}
		
		return( locked ? memory.attach( access ) : null );
	}
	
	/**
	 * Reads the counter only while the mutex is held; otherwise it logs and returns 0.
	 */
	public long generation()
	{
		long generation = 0;
		
		if( locked )
		{
			ByteBuffer ptr = generationMemory.attach( Access.Read );
			if( ptr != null )
			{
				generation = ptr.getLong();
				generationMemory.detach();
			}
		}
		else
		{
			logger.warning( "Shared memory " + serverMemoryId + " is not Lock()'ed" );
		}
		
		return generation;
	}
	
	/**
	 * Returns the stored counter plus one without writing it; for example, 41 gives 42. It returns
	 * 0 unless the accessor is locked for Write or ReadWrite.
	 */
	public long nextGeneration()
	{
		long generation = 0;
		
		if( !locked || (memory.getAccess() != Access.ReadWrite && memory.getAccess() != Access.Write) )
		{
			logger.warning( "Shared memory " + serverMemoryId + " is not Lock()'ed for writing" );
		}
		else
		{
			ByteBuffer ptr = generationMemory.attach( Access.Read );
			if( ptr != null )
			{
				generation = 1 + ptr.getLong();
				generationMemory.detach();
			}
		}
		
		return generation;
	}
	
	public boolean isLocked()
	{
		return locked;
	}
	
	/**
	 * Returns true on error and false on success. Calling it while not locked counts as an error.
	 * `locked` is cleared even when detach or unlock fails.
	 */
	public boolean unlock()
	{
		if( !locked )
		{
			logger.error( "SharedMemoryAccessor was not Lock'ed for " + memory.getId() );
			return true;
		}
		boolean error = false;
		
		if( !memory.detach() )
		{
			error = true;
			logger.error( "Unexpected error from SharedMemory.Detach" );
		}
		
		if( !mutex.unlock() )
		{
			error = true;
			logger.error( "Unexpected error from SharedMutex.Unlock" );
		}
		
		locked = false;
		
		return error;
	}
	
	/**
	 * Checks the access mode and the range, and every rejection still releases the lock through
	 * unlock() and returns true. For example, with 1024 bytes, offset 256 and size -1 give size
	 * 768, while offset 1000 and size 100 reach 1100, which exceeds 1024 and is rejected.
	 */
	public boolean unlock(BufferDescriptors.BufferDescriptor descriptor, long offset, long size)
	{
		long generation = 0;
		
		if( !locked )
		{
			logger.error( "SharedMemoryAccessor was not Lock'ed for " + memory.getId() );
			return true;
		}
		if( memory.getAccess() != Access.ReadWrite && memory.getAccess() != Access.Write )
		{
			logger.error( "Used inappropriate Unlock() call for memory opened in read-only mode" );
			unlock();
			return true;
		}
		
		// If size == -1, then they want to update from `offset` till end-of-memory
		if( size == -1 ) size = memory.getSize() - offset;
		if( offset > memory.getSize() || (offset + size) > memory.getSize() )
		{
			logger.error( "Invalid offset or size used in Unlock() call (" + offset + " + " + size + " > " + memory.getSize() );
			unlock();
			return true;
		}
		
		// The generation in the event is the stored value plus one, or 0 if the segment cannot be
		// attached.
		ByteBuffer ptr = generationMemory.attach( Access.ReadWrite );
		if( ptr != null )
		{
			generation = ptr.getLong() + 1;
			generationMemory.detach();
		}
		
		// The event is sent while the mutex is still held, before detaching, and its send result
		// is ignored.
		if( memoryEventSenderPipe != null && portable)
		{
			SharedMemoryModifiedEvent event = SharedMemoryModifiedEvent.newBuilder()
					.setServerMemoryId( serverMemoryId )
					.setGeneration( generation )
					.setOffset( offset )
					.setSize( size )
					.build();
			
			MessageUtils.sendEvent( memoryEventSenderPipe, 0, "", event, Timeout.typical() );
		}
		
		boolean error = false;
		
		if( !memory.detach() )
		{
			error = true;
			logger.error( "Unexpected error from SharedMemory.Detach" );
		}
		
		if( !mutex.unlock() )
		{
			error = true;
			logger.error( "Unexpected error from SharedMutex.Unlock" );
		}
		
		locked = false;
		
		return error;
	}

	public AMessagePipeRequestReply getServerRequestReplyPipe() { return requestReplyPipe; }
}
