/*
 * Implements the client side of the RFB remote-framebuffer protocol over a plain socket, a pair of
 * encrypting streams or an SSH tunnel. connect opens the link and then runs handshake, which
 * negotiates the version, authentication, pixel format and encodings, and allocates the
 * framebuffer and dirty rectangle. processMessages then loops over server messages, decoding
 * update rectangles into framebuffer and widening the dirty box that dirtyRegion hands out and
 * resets. Update requests and key, pointer and clipboard events are packed into OutMessage buffers
 * and sent by flushMessage; on encrypted links each is preceded by a one-byte message holding its
 * type. disconnect clears running and closes every stream on a separate thread.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import ssh.TunnelConnection;
import ssh.TunnelHelper;
import zlib.ZlibInputStream;

/**
 * One instance serves one connection: connect must succeed before processMessages, requestUpdate
 * or any send method is used, because handshake allocates framebuffer and dirtyRect and picks the
 * pixel size.
 */
public class VncClient implements Runnable {

    public ImageBuffer framebuffer = null;
    public int desktopWidth;
    public int desktopHeight;
    
    public boolean cursorImageReady = false;
    public boolean accumulating = false;
    public boolean updatePending = false;
    /**
     * Bounding box of changed pixels as left, top, right, bottom; "empty" is encoded as
     * left=desktopWidth, top=desktopHeight, right=bottom=0 so that any real rectangle shrinks the
     * minima and grows the maxima.
     */
    public int[] dirtyRect;
    
    /**
     * Progress counter read by connect to build the "E6" error text; it steps 1 to 3 through the
     * version exchange, jumps to 10 plus the security type, then counts upward from 18 through the
     * init and encoding steps.
     */
    public int stage = 0;
        
    /**
     * Set to 1 while a framebuffer update is being decoded and back to 0 afterwards; it stays 1 if
     * readRects returns an error.
     */
    public int busy = 0;
    public byte lastColor = 0x0;
    
    public Image cursorImage = null;
    public String serverCutText = "";

	public static boolean verbose = false;
    
    /**
     * Holds one tile's subrectangle bytes in readHextile; allocated on first use and reused for
     * later tiles.
     */
    private byte[] scratch = null;
    
    public int cursorHotX;
    public int cursorHotY;
    private boolean encrypted = false;
    /**
     * True when pixels travel as 32-bit values (three colour bytes and one unused byte), false for
     * one byte per pixel.
     */
    private boolean bigPixels;
    /**
     * Set when the server version string contains "003.889"; forces 24-bit depth and makes
     * requestUpdate always ask for the whole screen.
     */
    private boolean legacyProtocol = false;
    private TunnelConnection tunnel = null;
    private int bitDepth = 8;
    private int bytesPerPixel;
    
    private static final int MODE_READ = 1;
    private static final int MODE_WRITE = 2;    

    // Input/output stream handles
    public InputStream input;
    public OutputStream output;
    private StreamConnection socket;

	// Server variables: set during handshake...
    public int remoteWidth;
    public int remoteHeight;
    public String remoteName = "";
    
    /**
     * Read by the processMessages loop and cleared by run() on the disconnect thread, so it is
     * volatile to make the change visible across threads.
     */
    public volatile boolean running = true;
    
    /**
     * Password bytes padded to at least 8; used once for VNC authentication and then set to null.
     */
    private byte[] desKey;
    // Supported RFB message encodings and pseudo-encodings
    private final static int ENCODING_RAW = 0;
    // Supported security facilities
    private static final int SECURITY_VNC_AUTH = 2;
    private static final int SECURITY_TIGHT = 3;
    
    /* update packet encodings */
    private static final int ENCODING_NONE = 0x00000000;
    private static final int ENCODING_COPY_RECT = 0x00000001;
    private static final int ENCODING_RRE = 0x00000002;
    private static final int ENCODING_CORRE = 0x00000004;
    private static final int ENCODING_HEXTILE = 0x00000005;
    private static final int ENCODING_ZLIB = 0x00000006;
    private static final int PSEUDO_X_CURSOR = 0xffffff10;
    private static final int PSEUDO_RICH_CURSOR = 0xffffff11;
    private static final int PSEUDO_LAST_RECT = 0xffffff20;
    private static final int PSEUDO_DESKTOP_SIZE = 0xffffff21;
    private static final int HEXTILE_RAW = 0x01;
    private static final int HEXTILE_BACKGROUND = 0x02;
    private static final int HEXTILE_FOREGROUND = 0x04;
    private static final int HEXTILE_ANY_SUBRECTS = 0x08;
    private static final int HEXTILE_SUBRECTS_COLOURED = 0x10;
 
    /**
     * Created on the first zlib rectangle and kept for the whole connection, because every zlib
     * rectangle continues one compressed stream.
     */
    private ZlibInputStream zlibReader = null;

    /**
     * Remembered so sendPointerEvent can repeat the current button state when called with a
     * negative mask.
     */
    private int lastButtonMask = 0;
    
    public void markDirty(int x, int y, int width, int height) {
    	dirtyRegion(true, x, y, width, height);
    }
    
    /**
     * Called with store=true to widen the box, or store=false to take a copy and reset it to
     * empty; synchronized so a take cannot interleave with an update. Example with an 800x600
     * desktop: the empty box [800,600,0,0] widened by (10,20,30,40) becomes [10,20,40,60]; a take
     * returns that and resets to [800,600,0,0]. A take on an empty box returns null.
     */
    public synchronized int[] dirtyRegion(boolean store, int x, int y, int width, int height) {
    	if (store) {
    		accumulating = true;
    		// left, top, right, bottom
    		int r = x+width;
    		int b = y+height;
    		if (x < dirtyRect[0]) dirtyRect[0] = x;
    		if (y < dirtyRect[1]) dirtyRect[1] = y;
    		if (r > dirtyRect[2]) dirtyRect[2] = r;
    		if (b > dirtyRect[3]) dirtyRect[3] = b;
    		return null;
    	} else {
    		accumulating = false;
    		if (dirtyRect[0] < dirtyRect[2] && dirtyRect[1] < dirtyRect[3]) {
    			int[] r = new int[4];
    			for (int i=0; i<4; i++)
    				r[i] = dirtyRect[i];
    			dirtyRect[3] = dirtyRect[2] = 0;
    			dirtyRect[0] = desktopWidth;
    			dirtyRect[1] = desktopHeight;
    			return r;
    		} else
    			return null;
    	}
    }

    /**
     * No body; nothing is reset here.
     */
    public void clearState() {    	
    }
    
	/**
	 * Returns null on success or a user-facing error string. Type 0 is a plain socket, 1 and 2 use
	 * the encrypting stream wrappers, and any other type goes through an SSH tunnel. For type 3
	 * the socket is opened to the gateway, while addr is passed to the tunnel as the target.
	 */
	public String connect(String addr, String pw, String gwAddr, String sshLogin, String sshPass, int type, StringItem status, int depth) {
		
		String addrToUse = addr;
		// type 3: connect through an SSH gateway
		if (type == 3) {
			// A gateway given without a port gets ":22", so "host" becomes "host:22".
			if (gwAddr.indexOf(":") == -1)
				gwAddr += ":22";
			addrToUse = gwAddr;
		}
		
		long startedAt = System.currentTimeMillis();
		int spins = 0;
		
		byte[] extend = new byte[1000];
		while ((System.currentTimeMillis() - startedAt) < 500) {
			for (int i=0; i<extend.length; i++)
				extend[i] = (byte)(i*(extend[i]+234));
			spins++;
		}
		
		String result = null;
				
		// DES key built from the password, at least 8 bytes long
		byte[] passBuffer = pw.getBytes();
		// Key length is the password length plus one, but never less than 8; the tail stays zero.
		// Example: "abc" gives 8 bytes (three letters and five zeros), a 10-character password
		// gives 11 bytes.
		desKey = new byte[(passBuffer.length+1) > 8 ? (passBuffer.length+1) : 8];
		System.arraycopy(passBuffer, 0, desKey, 0, passBuffer.length);

		try {
			boolean push = true;
			
			try {
				if (push) {
					socket = (StreamConnection) Connector.open("socket://"+addrToUse, Connector.READ_WRITE);
				}			
			} catch (ConnectionNotFoundException connE) {
				// On any other vendor the original failure is reported; otherwise another
				// connection is opened and closed around a second socket attempt.
				if (MainMenuController.phoneVendor != 2) {
					throw connE;
				}
								
				StreamConnection stream = (StreamConnection) Connector.open("http://registration.example//regServer/registration");
				try {
					socket = (StreamConnection) Connector.open("socket://"+addrToUse, Connector.READ_WRITE);
				} finally {
					stream.close();
				}
			}

			if (type == 1 || type == 2)
				encrypted = true;

    		if (encrypted) {
    			input = new DecryptingInputStream(socket.openInputStream(), pw, type);
    			output = new EncryptingOutputStream(socket.openOutputStream(), pw, type);
    		} else if (type == 0) {
    			input = socket.openDataInputStream();
    			output = socket.openOutputStream();
    		} else {
    			// The tunnel wraps the already opened gateway socket, and its streams replace the
    			// socket streams for all later traffic.
    			TunnelHelper.init();
    			tunnel = new TunnelConnection();
    			result = tunnel.open(sshLogin, sshPass, addr, socket, status);
    			if (result != null && result.length() > 0)
        			result = MainMenuController.SSH2_LABEL+": "+result;
    			
    			input = tunnel.input;
    			output = tunnel.output;
    		}

							
		} catch (Exception e) {
			
			String errorMessage = "";			
			errorMessage = Utils.replaceAll( MainMenuController.strings.get("E2"), "~", addrToUse);
			if (e != null && e.toString() != null && e.toString().length() > 0)
				errorMessage += "\n\n" + MainMenuController.strings.get(MainMenuController.EXCEPTION_KEY) + ": " + e.toString();
			
			return errorMessage;
		}

		// A non-empty message from the SSH tunnel open aborts the connection before the handshake.
		if (result != null && result.length() > 0)
			return result;
		
		try {
			result = handshake(depth);
			if (result != null && result.length() > 0)
				return result;
		} catch (Exception e) {
			
			String errorMessage = "";
			
			// Stage 0 means nothing was read from the server yet, so the failure is reported like
			// a connection error rather than a handshake step.
			if (stage == 0)
				errorMessage = Utils.replaceAll( MainMenuController.strings.get("E2"), "~", addrToUse);
			else 
				errorMessage = MainMenuController.strings.get("E6") + stage;
			
			if (e != null && e.toString() != null && e.toString().length() > 0)
				errorMessage += "\n\n" + MainMenuController.strings.get(MainMenuController.EXCEPTION_KEY) + ": " + e.toString();
			
			return errorMessage;		
		}
				
		return null;
	}

	/**
	 * Blocks until buffer is completely filled; see the three-argument form.
	 */
	private void readFully(byte[] buffer) throws IOException {
		readFully(buffer, 0, buffer.length);
	}
	
	/**
	 * Loops because a stream read may return fewer bytes than asked; a negative count means the
	 * stream ended and becomes an IOException. The full length is added to trafficIn only after
	 * every byte has arrived.
	 */
	private void readFully(byte[] buffer, int offset, int length)
			throws IOException {
		int bytesRead = 0;
		do {
			int count = input.read(buffer, offset + bytesRead, length
					- bytesRead);
			if (count < 0)
				throw new IOException("End of stream");
			bytesRead += count;
		} while (bytesRead < length);
		MainMenuController.trafficIn += length;
	}
    
    /**
     * Follows the RFB 3.3 flow: server version, client version, server-chosen security type,
     * ClientInit, ServerInit, then SetPixelFormat and SetEncodings. Returns null on success, an
     * error string for protocol refusals, and throws on I/O failure.
     */
    private String handshake(int depth) throws IOException {

    	this.bitDepth = depth;
    	bytesPerPixel = 1;
    	bigPixels = false;

        // Read server protocol version
        byte[] hi = new byte[12];
        
        Utils.printLine("Connect");
        // The version string is exactly 12 bytes, for example "RFB 003.008\n", and is read one
        // byte at a time.
        for (int i = 0; i < 12; i++) {
            hi[i] = (byte) input.read();
            Utils.printLine("hi[i]: " + hi[i]);
        }

        
        String sv = new String(hi);
        if (sv.indexOf("003.889") != -1) {
			depth = 24 ;
			legacyProtocol = true;
		}
        // 24-bit depth uses 4 bytes per pixel on the wire; every other depth falls back to one
        // byte per pixel.
        if (depth==24) {
        	bytesPerPixel = 4;
        	bigPixels = true;
        }
                
        MainMenuController.trafficIn += 12;

        stage++;

    	sv = new String(hi);
        
        // Only a reply starting with "RFB" continues; anything else returns ErrorMessages.get(0).
        if (hi[0] == 'R' && hi[1] == 'F' && hi[2] == 'B') {
        	stage++;
            // Write version of protocol to use
            output.write("RFB 003.004\n".getBytes());
            output.flush();
            MainMenuController.trafficOut += 12;
            
            stage++;
            // Read the security type chosen by the server
            int secType = 0;
            // In protocol 3.3 the server picks the security type and sends it as a 4-byte integer:
            // 1 is none, 2 is VNC authentication.
            secType = readInt();
            
            stage = 10 + secType;
            
            // Deal with security types
            switch (secType) {
            case 1:
            	break;
            case 2:
            	// VNC authentication
	            // Challenge-response
	            byte[] challenge = new byte[16];
	            // The 16-byte challenge is DES-encrypted in place as two 8-byte blocks and sent
	            // back; the key is discarded right afterwards.
	            readFully(challenge);
	            DesCipher descipher = new DesCipher(desKey);
	            descipher.encrypt(challenge, 0, challenge, 0);
	            descipher.encrypt(challenge, 8, challenge, 8);
	            desKey = null;
	            output.write(challenge);
	            output.flush();
	            MainMenuController.trafficOut += 16;
	            
	            // Check authentication result
	            if (readInt() != 0) {
	            	return ErrorMessages.get(2);
	            }
	            break;
            case 3:
            	// TIGHT security

            default:
            	// A refused or unsupported type is followed by a length-prefixed reason string,
            	// which is appended to the error text.
            	String message = "";
            	byte[] reason = new byte[readInt()];
            	if (reason != null && reason.length > 0) {
                	readFully(reason);
                	message = new String(reason);
            	}
            	return ErrorMessages.get(3) + "\r\n" + message;
            }
            
            
            stage = 10 + 8;
            
            // Send clientInit
            OutMessage clientInit = newMessage(1);
            // ClientInit with shared flag 1, asking the server to keep other viewers connected.
            writeByte(clientInit, 1);
            flushMessage(clientInit);
            
            // This announcement byte is 0, the type of the SetPixelFormat message sent after
            // ServerInit.
            if (encrypted) {
                clientInit = newMessage(1);
                writeByte(clientInit, 0);
                flushMessage(clientInit);            	
            }
            
            remoteWidth = readShort();
            remoteHeight = readShort();
            
            stage++;

            desktopWidth = remoteWidth;
            desktopHeight = remoteHeight;
            
            // A width or height of 0xffff is rejected with ErrorMessages.get(7).
            if (remoteWidth == 0xffff || remoteHeight == 0xffff) {
            	return ErrorMessages.get(7);
            }
                        
            // Starts empty (see the dirtyRect field), so the first markDirty sets the real bounds.
            dirtyRect = new int[4];
			dirtyRect[3] = dirtyRect[2] = 0;
			dirtyRect[0] = desktopWidth;
			dirtyRect[1] = desktopHeight;			
            
        	stage++;
        	
        	try {
        		// Catching Throwable also catches an OutOfMemoryError for a large desktop, which
        		// is reported as ErrorMessages.get(6).
        		framebuffer = new ImageBuffer(remoteWidth, remoteHeight, depth == 24);
        	} catch (Throwable t) {
        		return ErrorMessages.get(6);
        	}
        	        	        	
        	stage++;
                
            // Discard server RFB structure information
            readByte(); // bits per pixel
            readByte(); // depth
            readByte(); // bigendian
            readByte(); // truecolor
            readShort(); // redmax
            readShort(); // greenmax
            readShort(); // bluemax
            readByte(); // redshift
            readByte(); // greenshift
            readByte(); // blueshift
            readByte(); // pad1
            readByte(); // pad2
            readByte(); // pad3
            int nameLen = readInt();            
            byte[] nameBytes = new byte[nameLen];
            readFully(nameBytes);
            remoteName = new String(nameBytes);

            stage++;

            // SetPixelFormat is 20 bytes sent in three writes: 8 bytes of header and the start of
            // the format here, 9 bytes of colour max and shift next, then 3 padding bytes.
            OutMessage m = newMessage(8);
            writeByte(m, 0); // message type
            writeByte(m, 0); // padding
            writeByte(m, 0); // padding
            writeByte(m, 0); // padding

            // 32 bits per pixel, little-endian, red at shift 16, green at 8 and blue at 0, so each
            // pixel arrives as blue, green, red, unused.
            if (bigPixels) {
                writeByte(m, 32); // bpp
                writeByte(m, 24); // depth
                writeByte(m, 0); // big-endian
                writeByte(m, 1); // true color
                flushMessage(m);
                
                m = newMessage(9);
            	int redMax = 0x00ff;
            	int greenMax = 0x00ff;
            	int blueMax = 0x00ff;
            	writeShort(m, redMax); // red
                writeShort(m, greenMax); // green
                writeShort(m, blueMax); // blue
                writeByte(m, 16); // red shift
                writeByte(m, 8); // green shift
                writeByte(m, 0); // blue shift
            } else {
                // 8-bit true colour packed as BBGGGRRR: red 0-7 at shift 0, green 0-7 at shift 3,
                // blue 0-3 at shift 6.
                writeByte(m, 8); // bpp
                writeByte(m, 8); // depth
                writeByte(m, 0); // big-endian
                writeByte(m, 1); // true color
                flushMessage(m);

                m = newMessage(9);
            	int redMax = 0x0007;
            	int greenMax = 0x0007;
            	int blueMax = 0x0003;
            	writeShort(m, redMax); // red
                writeShort(m, greenMax); // green
                writeShort(m, blueMax); // blue
                writeByte(m, 0); // red shift
                writeByte(m, 3); // green shift
                writeByte(m, 6); // blue shift
            }
            flushMessage(m);

            m = newMessage(3);
            writeByte(m, 0);
            writeByte(m, 0);
            writeByte(m, 0);
            flushMessage(m);

            stage++;
            
            // sending encoding type
            if (encrypted) {
                m = newMessage(1);
                writeByte(m, 2);
                flushMessage(m);
            }            
            // SetEncodings header: type 2, padding, and a count of 5 that must match the five
            // 4-byte encodings written next, in preference order.
            m = newMessage(4);
            writeByte(m, 2);
            writeByte(m, 0);
            writeShort(m, 5); // number of encodings
            flushMessage(m);
            
            m = newMessage(4);
            writeInt(m, ENCODING_COPY_RECT);
            flushMessage(m);
            m = newMessage(4);
            writeInt(m, ENCODING_ZLIB);
            flushMessage(m);

            m = newMessage(4);
            writeInt(m, ENCODING_HEXTILE);
            flushMessage(m);                        

            m = newMessage(8);
            writeInt(m, ENCODING_CORRE);
            writeInt(m, ENCODING_RRE);
            flushMessage(m);         
            
            stage++;
            
            // Loads a built-in cursor image so a pointer can be drawn before the server sends a
            // cursor shape.
            cursorImage = Utils.getImage(7);
            if (cursorImage != null)
            	cursorImageReady = true;
            
            stage++;
                
            return null;
        }

        return ErrorMessages.get(0);
    }    

    /**
     * Runs the closing steps of run() on a new thread so the caller does not wait for the streams
     * to close.
     */
    public void disconnect() {
        Thread t = new Thread(this);
        t.start();
    }

    /**
     * Clearing running first stops processMessages at its next loop check. Each close has its own
     * try block so one failure does not prevent closing the rest.
     */
    public void run() {
    	running = false;
    	try {
	    	if (tunnel != null) {
	    		tunnel.session.closed = true;
	    		tunnel.close();
	    	}
    	} catch (Exception e) {
    		
    	}
    	
    	try {
	        if (input != null)
	        	input.close();
    	} catch (Exception e) {}
    	
    	try {
    		if (output != null)
    			output.close();
    	} catch (Exception e) {}
    	
    	try {
    		if (socket != null)
    			socket.close();
    	} catch (Exception e) {}
    }
    
    /**
     * Returns null only when running is cleared between messages; a server error, an unknown type
     * or an exception returns an error string.
     */
    public String processMessages() {
        int type = 0;
        int iter = 0;
        long tstamp = 0;
        
        try {
        	
            while (running) {
            	// On encrypted links an extra byte precedes each server message and is discarded
            	// before the real type byte is read.
            	if (encrypted)
            		type = readByte();
                type = 255 & readByte();
            	
                switch (type) {
            	case 0:
					busy = 1;
					tstamp = System.currentTimeMillis();
					String errorMessage = readRects();
					
					if (errorMessage != null)
						return errorMessage;
					
					busy = 0;                                
				    break; 
				case 2:
					break;
				// Type 2 (Bell) has no payload and is ignored; type 3 carries clipboard text.
				case 3:
					readServerCutText();
			        break;
				case 11:
					// Type 11 skips a seven-byte payload.
					byte[] buffer = new byte[7];
					readFully(buffer, 0, 7);
					break;
				// readByte returns (byte)-1 at end of stream, which masks to 255, so a closed
				// connection ends up here.
				case 255:
					return MainMenuController.strings.get("E7");
				default:
					return ErrorMessages.get(4) + type;
                }
            }
        } catch (Exception e) {
			
			String errorMessage = MainMenuController.strings.get("E7");
			
			if (e != null && e.toString() != null && e.toString().length() > 0)
				errorMessage += "\n\n" + MainMenuController.strings.get(MainMenuController.EXCEPTION_KEY) + ": " + e.toString();
			
			return errorMessage;
        }
        
        return null;
    }    
    
    /**
     * In 32-bit mode each row is read into a temporary buffer and only the three colour bytes are
     * copied, leaving every fourth framebuffer byte unchanged. Example: x=10, y=5 on an 800-wide
     * buffer starts row 0 at ((0+5)*800+10)*4 = 16040. In 8-bit mode rows are read straight into
     * the pixel array with a stride of framebuffer.width.
     */
    private void readRawRect(int x, int y, int w, int h) throws IOException {    
        int offset;
        
        if (bytesPerPixel == 4) {
            byte[] buf = new byte[w*bytesPerPixel];
            for (int i=0;i<h; i++) {
            	readFully(buf, 0, w*bytesPerPixel);
            	offset = ((i+y) * framebuffer.width + x) * bytesPerPixel;
                for (int j=0;j<w;j++) {
                	framebuffer.pixels[offset+4*j] = buf[4*j];
                	framebuffer.pixels[offset+4*j+1] = buf[4*j+1];
                    framebuffer.pixels[offset+4*j+2] = buf[4*j+2];
                }
            }
    		markDirty(x, y, w, h);           
    		return;
        }
    	offset = y * framebuffer.width + x;
        for (int i=0; i<h; i++) {
        	readFully(framebuffer.pixels, offset, w);
        	offset += framebuffer.width;
        }
		markDirty(x, y, w, h);           
    }
    
    /**
     * RRE: a subrectangle count, a background colour filling the whole rectangle, then
     * subrectangles each with their own colour and 16-bit x, y, w, h relative to the rectangle.
     * Each is checked to fit inside w by h before filling.
     */
    private void readRre(int x, int y, int w, int h) throws IOException {
    	int nSubrects = readInt();
    	if (bigPixels) {
    		byte r,g,b;
    		r = readByte();
    		g = readByte();
    		b = readByte();
    		// The three colour bytes are passed to fillRgb in arrival order; the fourth byte of
    		// the 32-bit pixel is discarded.
    		readByte(); // 24-bit color use 32-bit for pixel
    		framebuffer.fillRgb(x, y, w, h, r, g, b);
        	int rx,ry,rw,rh;
            for (int i=0; i<nSubrects; i++) {
            	r = readByte();
            	g = readByte();
            	b = readByte();
            	readByte(); // 24-bit color use 32-bit for pixel
            	rx = readShort();
            	ry = readShort();
            	rw = readShort();
            	rh = readShort();
            	checkRect(rx, ry, rw, rh, w, h);
            	framebuffer.fillRgb(x+rx, y+ry, rw, rh, r, g, b);
            }
    	} else {
	        byte p = readByte();
	    	framebuffer.fillRegion(x, y, w, h, p);
	    	int rx, ry, rw, rh;
	        for (int i=0; i<nSubrects; i++) {
	        	p = readByte();
	        	rx = readShort();
	        	ry = readShort();
	        	rw = readShort();
	        	rh = readShort();
	        	checkRect(rx, ry, rw, rh, w, h);
	        	framebuffer.fillRegion(x+rx, y+ry, rw, rh, p);
	        }
    	}	  
        
		markDirty(x, y, w, h);
    }

    /**
     * CoRRE is RRE with one-byte subrectangle coordinates and sizes, so each is masked to 0-255;
     * for example byte 0xF0 gives 240 rather than -16.
     */
    private void readCoRre(int x, int y, int w, int h) throws IOException {
        int nSubrects = readInt();
        if (bigPixels) {
        	byte r,g,b;
    		r = readByte();
    		g = readByte();
    		b = readByte();
    		readByte(); // 24-bit color use 32-bit for pixel
    		framebuffer.fillRgb(x, y, w, h, r, g, b);
        	int rx,ry,rw,rh;
            for (int i=0; i<nSubrects; i++) {
            	r = readByte();
                g = readByte();
                b = readByte();
                // 24-bit color use 32-bit for pixel
                readByte();
                // read region sizes
                rx = 255 & readByte();
                ry = 255 & readByte();
                rw = 255 & readByte();
                rh = 255 & readByte();
                checkRect(rx, ry, rw, rh, w, h);
            	framebuffer.fillRgb(x+rx, y+ry, rw, rh, r, g, b);
            }
        } else {
            byte p = readByte();
        	framebuffer.fillRegion(x, y, w, h, p);
        	int rx, ry, rw, rh;
            for (int i=0; i<nSubrects; i++) {
            	p = readByte();
            // read region sizes
            	rx = 255 & readByte();
            	ry = 255 & readByte();
            	rw = 255 & readByte();
            	rh = 255 & readByte();
            	checkRect(rx, ry, rw, rh, w, h);
            	framebuffer.fillRegion(x+rx, y+ry, rw, rh, p);
            }
        }
		markDirty(x, y, w, h);        
    }
    
    /**
     * The source area is checked against the remote desktop size here; readRects has already
     * checked the destination. Both areas are marked dirty.
     */
    private void readCopyRect(int xDest, int yDest, int w, int h) throws IOException {
    	int xSrc = readShort();
    	int ySrc = readShort();
    	checkRect(xSrc, ySrc, w, h, remoteWidth, remoteHeight);
    	framebuffer.copyRegion(xSrc, ySrc, w, h, xDest, yDest);
        markDirty(xDest, yDest, w, h);
        markDirty(xSrc, ySrc, w, h);
    }
		
    /**
     * Splits the rectangle into 16x16 tiles, row by row; the last column and last row may be
     * narrower or shorter. Background and foreground colours are declared outside the loop so a
     * tile without those flags reuses the previous tile's values.
     */
    private void readHextile(int x, int y, int w, int h) throws IOException {
    	int pos, slen;
    	int tilew = 16;
    	int tileh = 16;
    	int tileX, tileY;
    	int row16, col16, rem16width, rem16height;
    	int subencoding;
    	int rx, ry, rw, rh, sa, sb;
        
        // number of 16x16 tiles and the size of the last column and row
        col16 = w / tilew;
        rem16width = tilew;
        if (w != col16 * tilew) {
        	col16++;
        	rem16width = w - (tilew * (col16 - 1));
        }

        row16 = h / tileh;
        rem16height = tileh;
        if (h != row16 * tileh) {
        	row16++;
        	rem16height = h - (tileh * (row16 - 1));        	
        }
                
		byte red = 0;
		byte green = 0;
		byte blue = 0;
		byte fgRed = 0;
		byte fgGreen = 0;
		byte fgBlue = 0;
	    byte bgColor = 0;
	    byte fgColor = 0;
	    
	    // Sized for the worst case: 255 coloured subrects take 255*6 = 1530 bytes in 32-bit mode
	    // (fits 3072) and 255*3 = 765 in 8-bit mode (fits 768).
	    if (scratch == null)
	    	scratch = new byte[768*(bigPixels?4:1)]; // buffer for subrect data
	    
	    
    	if (bigPixels) {
			for (int row = 0; row < row16; row++) {
				for (int col = 0; col < col16; col++) {
					
					subencoding = readByte() & 0xff;
					
					tilew = (col == col16 - 1 ? rem16width : 16);
					tileh = (row == row16 - 1 ? rem16height : 16);										
					
					// Tile origin is 16 times the column and row index, added to the rectangle
					// origin.
					tileX = x+(col << 4);
					tileY = y+(row << 4);
					
					// Check raw flag
					if ((subencoding & HEXTILE_RAW) != 0) {
	                    readRawRect(tileX, tileY, tilew, tileh);
	                    continue;
					}
					
			        if ((subencoding & HEXTILE_BACKGROUND) != 0) { // fill color
                        red = readByte();
                        green = readByte();
                        blue = readByte();
                        readByte(); // 24-bit color use 32-bit for pixel
			        }
			        
			        if ((subencoding & HEXTILE_FOREGROUND) != 0) { // foreground colour
                        fgRed = readByte();
                        fgGreen = readByte();
                        fgBlue = readByte();
                        readByte(); // 24-bit color use 32-bit for pixel
			        }
			        
		    		// Every non-raw tile is first filled with the current background.
		    		framebuffer.fillRgb(tileX, tileY, tilew, tileh, red, green, blue);
			        	
			        boolean subrectsColoured = ((subencoding & HEXTILE_SUBRECTS_COLOURED) != 0);
			        	if ((subencoding & HEXTILE_ANY_SUBRECTS) != 0) {
			            // subrects follow, drawn in the foreground colour unless each has its own
                        byte subRed = fgRed;
                        byte subGreen = fgGreen;
                        byte subBlue = fgBlue;

                        // number of subrects
			            slen = readByte() & 0xff;
                    	
                    	if (slen > 0) {
                    		// A coloured subrect in 32-bit mode is 4 colour bytes plus 2 geometry
                    		// bytes; an uncoloured one is just the 2 geometry bytes. All of a
                    		// tile's subrect data is read in one call.
                    		int skip = slen * (subrectsColoured ? 6 : 2);
                    		readFully(scratch, 0, skip);
                    	}
                    	pos = 0;
			            for (int i = 0; i < slen; i++) {
				            
				            if (subrectsColoured) {
	                            subRed = scratch[pos++];
	                            subGreen = scratch[pos++];
	                            subBlue = scratch[pos++];
	                            pos++; // 24-bit color use 32-bit for pixel
				            }

				            sa = 255 & scratch[pos++];
				            sb = 255 & scratch[pos++];
        				    // The first byte holds x in the high nibble and y in the low; the
        				    // second holds width-1 and height-1. Example: 0x23 and 0x41 give x=2,
        				    // y=3, w=5, h=2.
        				    rx = sa >> 4;
        				    ry = sa & 0x0f;
        			        rw = (sb >> 4) + 1;
        			        rh = (sb & 0x0f) + 1;
        			        checkRect(rx, ry, rw, rh, tilew, tileh);
        			        
        		    		framebuffer.fillRgb(tileX+rx, tileY+ry, rw, rh, subRed, subGreen, subBlue);
        			        
			            }                  
			        }
			}
		}		
		// The whole rectangle is marked once here; raw tiles have already marked themselves
		// through readRawRect.
		markDirty(x, y, w, h);               			

    	} else {
			for (int row = 0; row < row16; row++) {
				for (int col = 0; col < col16; col++) {
					
					subencoding = readByte() & 0xff;
					
					tilew = (col == col16 - 1 ? rem16width : 16);
					tileh = (row == row16 - 1 ? rem16height : 16);										
					
					tileX = x+(col << 4);
					tileY = y+(row << 4);
					
					// Check raw flag
					if ((subencoding & HEXTILE_RAW) != 0) {
	                    readRawRect(tileX, tileY, tilew, tileh);
	                    continue;
					}
					
			        if ((subencoding & HEXTILE_BACKGROUND) != 0) { // fill color
			        	// In 8-bit mode a colour is a single byte, so a coloured subrect is 3
			        	// bytes.
			        	bgColor = readByte();
			        }
			        
			        if ((subencoding & HEXTILE_FOREGROUND) != 0) { // foreground colour
                        fgColor = readByte();
			        }
			        		        
                    framebuffer.fillRegion(tileX, tileY, tilew, tileh, bgColor);
			        
			        boolean subrectsColoured = ((subencoding & HEXTILE_SUBRECTS_COLOURED) != 0);
			        	if ((subencoding & HEXTILE_ANY_SUBRECTS) != 0) {
			            // subrects follow, drawn in the foreground colour unless each has its own
                        lastColor = fgColor;

                        // number of subrects
			            slen = readByte() & 0xff;
                    	
                    	if (slen > 0) {
                    		int skip = slen * (subrectsColoured ? 3 : 2);
                    		readFully(scratch, 0, skip);   
                    	}
                    	pos = 0;
			            for (int i = 0; i < slen; i++) {
				            
				            if (subrectsColoured) {
	                            lastColor = scratch[pos++];                   				                            
				            }

				            sa = 255 & scratch[pos++];
				            sb = 255 & scratch[pos++];
        				    rx = sa >> 4;
        				    ry = sa & 0x0f;
        			        rw = (sb >> 4) + 1;
        			        rh = (sb & 0x0f) + 1;
        			        checkRect(rx, ry, rw, rh, tilew, tileh);
        			        framebuffer.fillRegion(tileX+rx, tileY+ry, rw, rh, lastColor);
			            }                  
			        }
			}
		}		
		markDirty(x, y, w, h);        
    	
    	}
    }    
 
    /**
     * Reads the 4-byte compressed length, then inflates exactly w*h*bytesPerPixel bytes into temp
     * through the shared zlibReader, with pendingInput limiting how much compressed input it may
     * take.
     */
    private void readZlibRect(int x, int y, int w, int h) throws IOException {
    	int i, offset, offset8;
    	int len = readInt();
    	byte[] temp = new byte[w*h*bytesPerPixel];
    	int processed;
    	
    	offset = y*framebuffer.width + x;
    	if (zlibReader == null) {
    		zlibReader = new ZlibInputStream(input);
    	}
    	processed = 0;
    	zlibReader.pendingInput = len;
    	do {
        	processed += zlibReader.read(temp, processed, w*h*bytesPerPixel-processed);
    	} while (processed != w*h*bytesPerPixel);
    	// what the inflater read; readFully counts the bytes kept for the next rectangle
    	MainMenuController.trafficIn += len - zlibReader.pendingInput;

    	// keep the compressed bytes not consumed by this rectangle
    	if (zlibReader.pendingInput > 0) {
    		if (zlibReader.carryBuffer == null || zlibReader.carryBuffer.length < zlibReader.pendingInput)
    			zlibReader.carryBuffer = new byte[zlibReader.pendingInput];
    		readFully(zlibReader.carryBuffer, 0, zlibReader.pendingInput);
    		zlibReader.carryLength = zlibReader.pendingInput;
    	}
    	
    	if (bigPixels) {
    		// Offsets are scaled by 4 for 32-bit pixels; i*w<<2 parses as (i*w)<<2 because * binds
    		// tighter than the shift.
    		offset8 = (offset << 2);
        	for (i=0; i<h; i++) {
        		System.arraycopy(temp, i*w<<2, framebuffer.pixels, offset8, w<<2);
        		offset8 += (framebuffer.width << 2);
        	}
    	} else {
    		for (i=0; i<h; i++) {
    			System.arraycopy(temp, i*w, framebuffer.pixels, offset, w);
    			offset += framebuffer.width;
    		}
    	}
    	markDirty(x, y, w, h);               	
    }

    /**
     * The first request, and every request on the legacy protocol, covers the whole remote
     * desktop; the first is also forced to be non-incremental.
     */
    public void requestUpdate(int x, int y, int w, int h, boolean incremental) throws IOException {
        if (firstUpdate || legacyProtocol) {
            x = 0;
            y = 0;
            w = remoteWidth;
            h = remoteHeight;
            if (firstUpdate) {
            	incremental = false;
            	firstUpdate = false;
            }
        }
        OutMessage m;
        if (encrypted) {
        	m = newMessage(1);
        	writeByte(m, 3);
        	flushMessage(m);
        }
        // FramebufferUpdateRequest is 10 bytes: type 3, the incremental flag, then x, y, w and h
        // as 16-bit values.
        m = newMessage(10);
        writeByte(m, 3);
        writeByte(m, incremental ? 1 : 0);
        writeShort(m, x);
        writeShort(m, y);
        writeShort(m, w);
        writeShort(m, h);
        flushMessage(m);
        
    }

    private boolean firstUpdate = true;    
    
    /**
     * Builds an ARGB cursor image from either the two-colour X cursor or the rich cursor
     * pseudo-encoding; x and y carry the hot spot. A mask row is (w+7)/8 bytes, for example w=10
     * gives 2.
     */
    public void readCursorShape(int enc, int x, int y, int w, int h) throws IOException {
        int bytesPerRow = (w + 7) / 8;
        int bytesMaskData = bytesPerRow * h;

		// An empty shape restores the built-in cursor with its hot spot at (10,10).
		if (w*h == 0) {
            cursorHotX = 10;
            cursorHotY = 10;
			cursorImage = Utils.getImage(7);
			if (cursorImage != null)
				cursorImageReady = true;
			return;
		}
        
        int[] rgbData = new int[w*h];
        if (enc == PSEUDO_X_CURSOR) {
            // two colors, then a one-bit bitmap and a transparency mask
            byte[] byteLut = new byte[6];
            readFully(byteLut);
            // Index 0, used for bitmap bit 0, takes bytes 3-5 (the second colour); index 1 takes
            // bytes 0-2. Mask bit 0 makes the pixel fully transparent.
            int[] intLut = {
                ((0xff<<24) | ((byteLut[3] & 0xff) << 16) | ((byteLut[4] & 0xff) << 8) | (byteLut[5] & 0xff)),
                ((0xff<<24) | ((byteLut[0] & 0xff) << 16) | ((byteLut[1] & 0xff) << 8) | (byteLut[2] & 0xff)),
            };
            byte[] bitmapData = new byte[bytesMaskData];
            readFully(bitmapData);
            byte[] maskData = new byte[bytesMaskData];
            readFully(maskData);

            int rgbIndex = 0;
            for (int i = 0; i < h; i++) {
                for (int j = 0; j < w / 8; j++) {
                    byte b = bitmapData[i*bytesPerRow+j];
                    byte mask = maskData[i*bytesPerRow+j];
                    for (int k = 7; k >= 0; k--) {
                        if ((mask >> k & 1) != 0) {
                            rgbData[rgbIndex] = intLut[(b >> k & 1)];
                        } else {
                            rgbData[rgbIndex] = 0;
                        }
                        rgbIndex++;
                    }
                }
                // Handles the leftover pixels of a row. With w=10, w%8 is 2, so k runs 7 then 6;
                // with w a multiple of 8 the start is below the end and nothing runs.
                for (int k = 7; k >= 8 - w % 8; k--) {
                     if ((maskData[i*bytesPerRow+w/8]>>k & 1) != 0)
                         rgbData[rgbIndex] = intLut[(bitmapData[i*bytesPerRow+w/8] >> k & 1)];
                     else
                         rgbData[rgbIndex] = 0;
                     rgbIndex++;
                }
            }
        } else {
            byte[] pixelData = new byte[w * h * bytesPerPixel];
            readFully(pixelData);
            byte[] maskData = new byte[bytesMaskData];
            readFully(maskData);
            // each pixel's colour first: four bytes (blue, green, red, unused) or a colour index
            for (int p = 0; p < w * h; p++) {
                // 32-bit pixels are assembled from blue, green, red byte order; 8-bit pixels are
                // looked up in the framebuffer's colour table. Alpha is added by the mask pass
                // below.
                rgbData[p] = bytesPerPixel == 4 ? ((pixelData[4*p+2] & 0xff) << 16) | ((pixelData[4*p+1] & 0xff) << 8) | (pixelData[4*p] & 0xff)
                        : framebuffer.lookup.packedColors[pixelData[p] & 0xff];
            }
            int rgbIndex = 0;
            for (int i = 0; i < h; i++) {
                for (int j = 0; j < w / 8; j++) {
                    byte b = maskData[i*bytesPerRow+j];
                    for (int k = 7; k >= 0; k--) {
                        if ((b >> k & 1) != 0) {
                            rgbData[rgbIndex] |= 0xff000000;
                        } else {
                            rgbData[rgbIndex] = 0;
                        }
                        rgbIndex++;
                    }
                }
                for (int k = 7; k >= 8 - w % 8; k--) {
                     if ((maskData[i*bytesPerRow+w/8]>>k & 1) != 0)
                         rgbData[rgbIndex] |= 0xff000000;
                     else
                         rgbData[rgbIndex] = 0;
                     rgbIndex++;
                }
            }
        }

        int i;
        // Searches for the first non-transparent pixel; i reaching the length means every pixel is
        // 0.
        for (i=0; i<rgbData.length; ++i) {
        	if (rgbData[i] != 0) break;
        }
        
		cursorHotX = x;
		cursorHotY = y;
        // a fully transparent image is replaced by the placeholder image
        if (i == rgbData.length && cursorHotX >= 0 && cursorHotY >= 0) {
        	this.cursorImage = Utils.getImage(7);
        	cursorHotX = 10 - cursorHotX;
        	cursorHotY = 10 - cursorHotY;
        } else {
        	this.cursorImage = Image.createRGBImage(rgbData, w, h, true);
        }
		if (cursorImage != null)
			cursorImageReady = true;                
    }
        
    /**
     * Hands the latest cursor image to the caller and clears it, so each image is taken only once.
     */
    public Image takeCursorImage() {
    	cursorImageReady = false;
    	Image i = cursorImage;
    	cursorImage = null;
    	return i;
    }
    
    /**
     * Reads a FramebufferUpdate body: one padding byte (read into type and then overwritten), a
     * 16-bit rectangle count, then per rectangle a 12-byte header of x, y, w, h and a 32-bit
     * encoding.
     */
    private String readRects() throws IOException {
        int type;
        int numPixels;
        int x;         /**< X position of this rect's data */
        int y;         /**< Y position of this rect's data */
        int w;         /**< Width of this rect's data */
        int h;         /**< Height of this rect's data */

        type = readByte();
        numPixels = readShort();

        for (int i = 0; i < numPixels; i++) {
                x = readShort();
                y = readShort();
                w = readShort();
                h = readShort();
                type = readInt();

				// These pseudo-rectangles carry no payload and are skipped, but the loop still
				// runs the full announced count.
				if (type == PSEUDO_LAST_RECT ||
                    type == PSEUDO_DESKTOP_SIZE) {
					continue;
				}

				// Cursor pseudo-rectangles are handled before the bounds check because their x and
				// y are a hot spot, not a screen position.
				if (type == PSEUDO_X_CURSOR ||
					type == PSEUDO_RICH_CURSOR) {
						readCursorShape(type, x, y, w, h);
						continue;				
				}

	            if (encrypted) {
	            	input.available();
	            }
	            // Every real rectangle must lie inside the remote desktop, or an IOException ends
	            // message processing.
	            checkRect(x, y, w, h, remoteWidth, remoteHeight);
	            switch (type) {
	            case ENCODING_RAW:
	            	readRawRect(x, y, w, h);
	                break;
	                
	            case ENCODING_COPY_RECT:
	            	readCopyRect(x, y, w, h);
	            	break;
	            	
	            case ENCODING_RRE:
	            	readRre(x, y, w, h);
	            	break;
	
	            case ENCODING_CORRE:
	            	readCoRre(x, y, w, h);
	            	break;
	            	
	            case ENCODING_HEXTILE:
	            	readHextile(x, y, w, h);
	            	break;
	            	
	            case ENCODING_ZLIB:
	            	readZlibRect(x, y, w, h);
	            	break;
	
	            // An unknown encoding stops decoding and returns an error, since its payload size
	            // is unknown.
	            default:
	            	return ErrorMessages.get(5) + type;
	            }
            }
            
        return null;
    }

    /**
     * Example: x=790, w=20 against maxW=800 gives 810 > 800 and throws. Values from readShort are
     * at most 65535, so the sums cannot overflow.
     */
    private void checkRect(int x, int y, int w, int h, int maxW, int maxH) throws IOException {
    	if (x < 0 || y < 0 || w < 0 || h < 0 || x + w > maxW || y + h > maxH)
    		throw new IOException("Rectangle out of bounds");
    }

    /**
     * The buffer is the fixed 10-byte array of OutMessage, so length must not exceed 10;
     * sendClientCutText allocates its own larger buffer instead.
     */
    private OutMessage newMessage(int length) {
    	OutMessage m = new OutMessage();
    	m.length = length;
		m.position = 0;
    	return m;
    }

    public void sendPointerEvent(int x, int y, int mask) throws IOException {
        if (encrypted) {
        	OutMessage m = newMessage(1);
        	writeByte(m, 5);
        	flushMessage(m);
        }
        // A negative mask repeats the last sent button state, so a plain move keeps held buttons
        // pressed.
        if (mask < 0) {
        	mask = lastButtonMask;
        } else {
        	lastButtonMask = mask;
        }
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        // PointerEvent is 6 bytes: type 5, button mask, x and y; negative coordinates are clamped
        // to 0 first.
        OutMessage m = newMessage(6);
        writeByte(m, 5);
        writeByte(m, mask);
        writeShort(m, x);
        writeShort(m, y);
        flushMessage(m);
    }

    private void readServerCutText() throws IOException {
    	int length = 0;
    	
        // Three padding bytes precede the 4-byte text length; each following byte becomes one
        // character, and a length of 0 gives an empty string.
        readByte();
        readByte();
        readByte();
        length = readInt();
        StringBuffer serverNameSB = new StringBuffer(length);
        for (; length > 0; --length) {
        	serverNameSB.append((char) (readByte() & 0xff));
        }

        serverCutText = serverNameSB.toString();
    }
    
    public void sendClientCutText(String text) throws IOException {
        if (encrypted) {
        	OutMessage m = newMessage(1);
        	writeByte(m, 6);
        	flushMessage(m);
        }
        // ClientCutText header is 8 bytes: type 6, three padding bytes (one byte plus a zero
        // short), then the text length.
        OutMessage m = new OutMessage();
        m.data = new byte[8+text.length()];
        m.length = 8+text.length();
        writeByte(m, 6);
        writeByte(m, 0);
        writeShort(m, 0);
        writeInt(m, text.length());
        // the cut text is Latin-1, one byte a character
        for (int i = 0; i < text.length(); i++)
        	m.data[8 + i] = (byte) text.charAt(i);
        flushMessage(m);
    }
    public void typeText(String text) throws IOException {
    	// a Latin-1 character is its own keysym
    	for (int i=0; i<text.length(); i++) {
    		// Each character is sent as a key press followed by its release.
    		sendKeyEvent(text.charAt(i), true);
    		sendKeyEvent(text.charAt(i), false);
    	}
    }
    public void sendKeyEvent(int key, boolean down) throws IOException {
        if (encrypted) {
        	OutMessage m = newMessage(1);
        	writeByte(m, 4);
        	flushMessage(m);
        }
        // KeyEvent is 8 bytes: type 4, down flag, two padding bytes, then the 32-bit keysym.
        OutMessage m = newMessage(8);
        writeByte(m, 4);
        writeByte(m, down ? 1 : 0);
        writeShort(m, 0);
        writeInt(m, key);
        flushMessage(m);
    }
    
    /**
     * Writes big-endian and advances position by 4; for example 0xffffff11 becomes ff ff ff 11.
     */
    private void writeInt(OutMessage m, int value) {
    	m.data[m.position++] = (byte) ((value & 0xff000000) >>> 24);
    	m.data[m.position++] = (byte) ((value & 0x00ff0000) >>> 16);
    	m.data[m.position++] = (byte) ((value & 0x0000ff00) >>> 8);
    	m.data[m.position++] = (byte) ((value & 0x000000ff));
    }
       
    private void writeShort(OutMessage m, int value) {
    	m.data[m.position++] = (byte) ((value & 0xff00) >>> 8);
    	m.data[m.position++] = (byte) (value & 0x00ff);
    }

    private void writeByte(OutMessage m, int value) {
    	m.data[m.position++] = (byte) (value & 0x000000ff);
    }
    
    /**
     * Sends only the first length bytes of the buffer and flushes at once so each message leaves
     * immediately.
     */
    private void flushMessage(OutMessage m) throws IOException {
    	MainMenuController.trafficOut += m.length;
    	output.write(m.data, 0, m.length);
    	output.flush();
    }
    /**
     * At end of stream read returns -1, which is not counted and comes back as (byte)0xFF.
     */
    private byte readByte() throws IOException {
    	int b = input.read();
    	if (b >= 0)
    		MainMenuController.trafficIn++;
    	return (byte) b;
    }

    /**
     * Masking after each shift removes sign extension, so bytes 0x03 and 0x20 give 800, and 0xff
     * 0xff gives 65535 rather than -1.
     */
    private int readShort() throws IOException {
    	int value = (((byte) input.read()) << 8 & 0xff00)
				| (((byte) input.read()) & 0x00ff);
    	MainMenuController.trafficIn += 2;
		return value;
    }

    /**
     * Builds a big-endian 32-bit value from four reads; the masks keep each byte in its own
     * position.
     */
    private int readInt() throws IOException {
    	int value = (((byte) input.read()) << 24 & 0xff000000)
				| (((byte) input.read()) << 16 & 0x00ff0000)
				| (((byte) input.read()) << 8 & 0x0000ff00)
				| (((byte) input.read()) & 0x000000ff);
    	MainMenuController.trafficIn += 4;
    	return value;
    }
    
    /**
     * Outgoing message buffer: data holds the bytes, position is the next write index, and length
     * is how many bytes flushMessage sends.
     */
    private class OutMessage {
    	private byte[] data = new byte[10];
    	private int length = 0;
    	private int position = 0;
    }
}
