package com.soldarex.vdf.core.comms.internal;

import com.google.protobuf.ByteString;
import com.soldarex.vdf.core.comms.AMessage;
import com.soldarex.vdf.core.comms.AMessagePipeRequestReply;
import com.soldarex.vdf.core.comms.MessageAddress;
import com.soldarex.vdf.core.comms.Timeout;

import org.eclipse.fx.core.log.LoggerCreator;
import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

/** Implements the Zero MQ request/reply sockets. */
public class ZMQMessagePipeRequestReply extends ZMQMessagePipeBase 
implements AMessagePipeRequestReply {
    private static org.eclipse.fx.core.log.Logger logger = LoggerCreator.createLogger(ZMQMessagePipeRequestReply.class);

    public ZMQMessagePipeRequestReply(ZMQMessageContext context, MessageAddress addr,
            ZMQ.Socket socket, String identity) {
        super(socket, context, ZMQ.Poller.POLLIN, addr, identity);
    }

    @Override
    public AMessage newMessage() { return doNewMessage(); }

    @Override
    public boolean sendNext(AMessage message, Timeout waitFor) {
        if (!(message instanceof ZMQMessage)) {
            logger.error("expected ZMQMessage for message " +
                    (message != null ? message.dump() : "<null>"));
            return false;
        }

        synchronized (socketLock) {
            if (context.isDebug())
                System.out.println("Sending " + message.dump());

            ZMQMessage zmsg = (ZMQMessage)message;

            // Sender, type and content are sent as separate frames.
            ByteString frameSender = ByteString.copyFromUtf8(getSenderIdentity());
            ByteString frameType = ByteString.copyFromUtf8(zmsg.getType());
        
            try {
                return sendMessages(0, frameSender, frameType, zmsg.getByteString());
            } catch (ZMQException e) {
                logger.error("ZMQ exception sending " + message.dump(), e);
                return false;
            }
        }
    }
    
    @Override
    public AMessage receiveNext(Timeout waitFor) {
        synchronized (socketLock) {
            // The wait here comes only from the Timeout given; the send path passes waitFor
            // through without polling.
            if (!pollFor(ZMQ.Poller.POLLOUT, waitFor))
                return null;

            ByteString[] msgs = new ByteString[3];
            if (!recvMessages(ZMQ.DONTWAIT, msgs))
                return null;

            ByteString frameSender = msgs[0];
            ByteString frameType = msgs[1];
            ByteString frameContent = msgs[2];

            // Now construct the message.
            ZMQMessage message = doNewMessage();

            message.setSender(frameSender.toStringUtf8());

            message.setType(frameType.toStringUtf8());

            message.setByteString(frameContent);
            
            if (context.isDebug())
                logger.info("Read req/rep type + message frame: " + message.dump());

            return message;
        }
    }
    
    public AMessage sendReceiveNext(AMessage toSend, Timeout waitFor) {
        synchronized (socketLock) {
        
            // A private copy is used so the caller's Timeout is changed only by the explicit
            // setTimedOut calls below; null means wait forever.
            Timeout localWaitFor = waitFor != null ? Timeout.milliseconds(waitFor.getMs()) : Timeout.forever();

             if (!sendNext(toSend, localWaitFor)) {
                 // If we failed to send but didn't time out, the pipe is bad and needs
                 // to be re-initialized.
                 if (!localWaitFor.isTimedOut())
                     getContext().getMessagePipeProvider().disposePipe(this);
                 if (waitFor != null)
                     waitFor.setTimedOut(localWaitFor.isTimedOut());
                 return null;
            }

            // The total time for the request is MAX(typical, waitFor). We cannot have
            // a total time of zero, as it would not be possible for the server to
            // respond otherwise.

            localWaitFor = Timeout.milliseconds(Math.max(Timeout.typical().getMs(), 
                    localWaitFor.getMs()));
            AMessage reply = receiveNext(localWaitFor);
            // If we get a null reply we have to assume the pipe is no longer valid.
            if (reply == null)
                getContext().getMessagePipeProvider().disposePipe(this);
            if (waitFor != null)
                waitFor.setTimedOut(localWaitFor.isTimedOut());
            return reply;
        }
    }


}
