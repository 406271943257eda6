import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers for loading images from the archive. allocatedBytes is a rough memory estimate at
 * 2 bytes per pixel.
 */
public final class ImageTools
{    
  /** Instance used for loading resources. */
  private static ImageTools loader = new ImageTools();

  /** Counter of the allocated bytes for images. */
  private static  int allocatedBytes = 0;
  
  /** Used for calculating the CRC of a PNG chunk. */
  private static int[] crcTable = null;

  /** PNG specific signature bytes. */
  private static final byte[] pngSignature = {
    (byte) 137, (byte) 80, (byte) 78, (byte) 71,
    (byte) 13, (byte) 10, (byte) 26, (byte) 10
  };

  /** PNG specific chunk name bytes. */
  private static final byte[] pngPaletteType = {
    (byte) 80, (byte) 76, (byte) 84, (byte) 69
  };
  
  
  private static int gray, red, green, blue;

  
  /**
   * This method loads an array of images. The file has to have the following
   * structure: 2 bytes specifying the number images, 2(or 4) bytes describing
   * the size of each image, and finally the images itself.
   * @param path path and filename of the array file.
   * @return an array containing the images.
   */
  public static Image[] loadImageArray( String path ) throws Exception {
    // i is kept outside the try so the error message can report which image was being read.
    int i = -1;
    try {
      InputStream is = loader.getClass().getResourceAsStream( path );
      if ( is != null ) {
        // open a data stream for reading image data
        DataInputStream dis = new DataInputStream( is );
  
        // determine the number of images in the file
        short nOfImages;
        if ( ( nOfImages = dis.readShort() ) > 0 ) {
  
          // create temporary arrays
          int[] sizes = new int[ nOfImages ];
          Image[] imageList = new Image[ nOfImages ];
  
          // read the sizes of the images
          int maxSize = 0;
          for ( i = 0; i < nOfImages; i++ ) {
            // try to read the size of the next image
            sizes[ i ] = dis.readShort();
  
            // if size is '-1' read an integer
            if ( sizes[ i ] == -1 )
              sizes[ i ] = dis.readInt();
  
            // get the maximum size
            maxSize = Math.max( maxSize, sizes[ i ] );            
          }
          
          if ( maxSize > 0 ) {
            // initialize the buffer with the maximum size
            byte buffer[] = new byte[ maxSize ];
             
            // read the images from the file
            for ( i = 0; i < sizes.length; i++ ) {       
              // handle reading of byte arrays
              int tread, read = 0;
              // read() may return fewer bytes than asked for, so reading repeats until the size is
              // reached or the stream ends.
              do {
                if ( ( tread = dis.read( buffer, read, sizes[ i ] - read ) ) != -1 )
                  read += tread;
              } while ( tread != -1 && read < sizes[ i ] );

              if ( tread == -1 && read < sizes[ i ] )
                throw new IllegalArgumentException( "read image data is incomplete" );

              // create an image
              imageList[ i ] = createImageFromBytes( buffer, 0, sizes[ i ] );
            }
          } else {
            throw new IllegalArgumentException( "invalid max size ("+maxSize+") determined" );
          }
          
          // close the stream
          dis.close();
          
          // clean up
          System.gc();
  
          // return the array
          return imageList;
        } else {
          throw new IllegalArgumentException( "number ("+nOfImages+") of images not valid" );
        }
      } else {
        throw new IOException( "file not found!" );
      }
    } catch ( Exception e ) {
	        // Every failure is rewrapped with the path, index, message and original class, so the
	        // original exception type is lost.
	        throw new Exception( "ImageTools.loadImageArray() \"" + path + "\" index " + i + " [msg: \"" + e.getMessage() + "\" class: " + e.getClass().getName() + "]" );
    }
  }

  
  /**
   * This method reads data from the midlet archive.
   * @param path path and filename of the file to read
   * @return a byte array containing the read bytes
   */
  public static byte[] readResourceBytes( String path ) throws IOException {
    // get a input stream for reading
    InputStream is = loader.getClass().getResourceAsStream( path );
    
    if ( is != null ) {
      // initialize the buffer
      int bufferSize = 0;
      // available() may report 0 even when the stream has data, so a 512-byte chunk is used in
      // that case.
      if ( ( bufferSize = is.available() ) == 0 )
        bufferSize = 512;

      byte[] buffer = new byte[ bufferSize ];
      
      // temporary; for the read bytes
      ByteArrayOutputStream out = new ByteArrayOutputStream();

      int read;
      while ( ( read = is.read( buffer, 0, buffer.length ) ) != -1 )
        out.write( buffer, 0, read );
      
      // close the stream
      is.close();

      // get the byte array
      return out.toByteArray();
    } else {
      throw new IOException( "file \"" + path + "\" not found!" );
    }
  }
  

  /** Returns true if the bytes of image starting at offset match prefix. */
  private static boolean startsWith( byte[] image, int offset, byte[] prefix ) {
    for ( int n = 0, l = prefix.length; n < l; ++n )
      if ( image[ offset + n ] != prefix[ n ] )
        return false;
    
    return true;
  }
  

  /**
   * This method loads an image from the application archive.
   * 
   * @param path
   *            path and filename of the image
   * @return the loaded image.
   */
  public static Image loadImage( String path ) throws IOException {
    Image image = null;

    try {
        // Loading by path is tried first. On any Throwable the bytes are read manually and decoded
        // instead.
        image = Image.createImage( path );
    } catch ( Throwable e ) {
      // image couldn't be loaded try older method
        byte[] data = readResourceBytes( path );

        image = Image.createImage( data, 0, data.length );
    }
    
    // track the allocated bytes
    trackImage( image );
    
    return image;
  }
  
  
  /**
   * This method loads a new image object.
   * 
   * @param data
   *            the image data, starting at index 0
   * @param len
   *            the length of the image data
   * @return the new Immutable Image.
   */
  private static Image createImageFromBytes( byte[] data, int offset, int len ) {
    // The offset argument is ignored; decoding always starts at index 0.
    Image image = Image.createImage( data, 0, len );
    
    // track the allocated bytes
    trackImage( image );
    
    return image;
  }


  /**
   * This method loads a PNG image and returns it
   * after modifying its palette's RGB values using a given
   * amount (in %).
   * 
   * @param data
   *            the image data
   * @param len
   *            the length of the image data
   * @param r
   *            the amount of red
   * @param g
   *            the amount of green
   * @param b
   *            the amount of blue
   * @return the new Image.
   */
  public static Image loadAdjustedImage( byte[] data, int offset, int len, int desat, int r, int g, int b ) {
    // the data is always read from its start and never desaturated
    offset = 0;
    desat = 0;

    int endPal = 0;
    // Because desat is forced to 0, only a non-zero r, g or b changes the palette.
    boolean doRGB = ( desat != 0 || r != 0 || g != 0 || b != 0 );
    boolean doDesat = ( desat != 0 );

    // is this a PNG file?
    if( startsWith( data, offset, pngSignature ) ) {

      // search for the palette chunk and apply RGB and desaturation
      if( doRGB || doDesat ) {
        // create a modifiable copy of the image

        byte[] copy = new byte[ len ];
        System.arraycopy( data, offset, copy, 0, copy.length );

        // search for the palette-chunk to gather the length to modify
        int pos = pngSignature.length;
        int chunkSize, paletteLength = 0;
        while ( pos < copy.length ) {
          // read the size of the chunk
          chunkSize = ( copy[ pos ]     << 24 ) +
            ( ( copy[ pos + 1 ] & 0xFF ) << 16 ) +
            ( ( copy[ pos + 2 ] & 0xFF ) << 8  ) +
            ( copy[ pos + 3 ] & 0xFF );

          // read the chunk name
          if ( startsWith( copy, pos + 4, pngPaletteType ) ) {
            // found it
            paletteLength = chunkSize;
            endPal = pos;
            break;
          } else {
            // Skip 4 length + 4 name + data + 4 CRC bytes. A negative size ends the search so the
            // position cannot move backwards.
            pos += chunkSize + 12;
            if ( chunkSize < 0 )
              pos = copy.length;
          }
        }

        // if there is a palette modify it
        if ( endPal > 0 ) {
          // modify the palette
          int colors = paletteLength / 3;

          // Skip the 4-byte length and the 4-byte chunk name to reach the first RGB entry.
          pos = endPal + 8;
          if ( doDesat ) {
            // calculate gray value
            int r2 = 0, g2 = 0, b2 = 0;

            for ( int c = 0; c < colors; ++c ) {
              r2 += copy[ pos ] & 0xFF;
              g2 += copy[ pos + 1 ] & 0xFF;
              b2 += copy[ pos + 2 ] & 0xFF;
            }

            gray = ( ( ( r2 / colors ) * 30 ) + ( ( g2 / colors ) * 59 ) + ( ( b2 / colors ) * 11 ) ) / 100;
          }

          for ( int p = 0; p < colors; ++p ) {
            red = copy[ pos ] & 0xFF;
            green = copy[ pos + 1 ] & 0xFF;
            blue = copy[ pos + 2 ] & 0xFF;

            if ( doRGB || doDesat ) {
              // desaturate
              red += ( ( red - gray ) * desat ) / 100;
              green += ( ( green - gray ) * desat ) / 100;
              blue += ( ( blue - gray ) * desat ) / 100;

              // apply rgb values
              red += ( red * r ) / 100;
              green += ( green * g ) / 100;
              blue += ( blue * b ) / 100;
            }

            // copy the values back
            copy[ pos ]     = (byte) Math.min( Math.max( red, 0 ), 255 );
            copy[ pos + 1 ] = (byte) Math.min( Math.max( green, 0 ), 255 );
            copy[ pos + 2 ] = (byte) Math.min( Math.max( blue, 0 ), 255 );

            // jump to next rgb value
            pos += 3;
          }

          // calculate crc over the chunk name and the palette data
          int n = 4 + paletteLength;
          int c;

          //create a table with CRCs for every number from 0 to 255
          if ( crcTable == null ) {
            // Standard CRC-32 table, using the reflected polynomial 0xEDB88320. It is built once
            // and reused.
            crcTable = new int[ 256 ];

            for ( int i = 0; i < 256; i++ ) {
              c = i;

              for ( int k = 8; --k >= 0; )
                if ( ( c & 1 ) != 0 )
                  c = 0xEDB88320 ^ ( c >>> 1 );
                else
                  c = c >>> 1;

              crcTable[ i ] = c;
            }
          }

          // create the crc
          endPal += 4;
          c = 0xFFFFFFFF;
          while ( --n >= 0 )
            c = crcTable[ ( c ^ copy[ endPal++ ] ) & 255 ] ^ ( c >>> 8 );

          long crc = c ^ 0xFFFFFFFF;

          // add the crc to the data
          copy[ pos ]     = (byte) ( ( crc >>> 24 ) & 0x000000FF );
          copy[ pos + 1 ] = (byte) ( ( crc >>> 16 ) & 0x000000FF );
          copy[ pos + 2 ] = (byte) ( ( crc >>> 8  ) & 0x000000FF );
          copy[ pos + 3 ] = (byte) (   crc          & 0x000000FF );

          data = copy;
        } else {
          data = copy;
        }
      } else if ( offset == 0 && len == data.length ) {
        // the data can be used as it is
      } else {
        byte[] part = new byte[ len ];
        System.arraycopy( data, offset, part, 0, len );
        data = part;
      }

    } else {
      // not a PNG file
      throw new IllegalArgumentException( "not a PNG file" );
    }

    // return the image
    return createImageFromBytes( data, 0, data.length );
  }
  
  
  /**
   * This method draws a tiled image.
   * 
   * FIXME Clipping is not honored.
   * 
   * @param graphics
   *            the graphics context.
   * @param image
   *            the image to tile.
   * @param startX
   *            start position.
   * @param startY
   *            start position.
   * @param sizeW
   *            width of the tiled region.
   * @param sizeH
   *            height of the tiled region.
   */
  public static void drawTiled( Graphics graphics, Image image, int startX, int startY, int sizeW, int sizeH ) {
    // The clip is set to the tiled area so partial tiles at the right and bottom edges are cut
    // off. Afterwards it is reset to the full screen, not to the caller's clip.
    graphics.setClip( startX, startY, sizeW, sizeH );
    
    for ( int x = startX; x < startX + sizeW; x += image.getWidth() ) {
      for ( int y = startY; y < startY + sizeH; y += image.getHeight() ) {
        graphics.drawImage( image, x, y, Graphics.TOP | Graphics.LEFT );
      }
    }
    
    graphics.setClip( 0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight );
  }
  
  
  /**
   * This method simply calculates the amount save memory [the allocated bytes]
   * used by the image.
   * 
   * @param image
   *            the image to track
   */
  private static void trackImage( Image image ) {
    int pixels = image.getHeight() * image.getWidth();
    // Shifting left by 1 counts 2 bytes per pixel; for example, a 16x16 image counts 512 bytes.
    allocatedBytes += pixels << 1;    
  }
  
  /**
   * Subtracts the memory used by the given images from the allocated bytes.
   * 
   * @param images
   *            an array of images to free
   */
  public static void releaseImages( Image[] images ) {
    if ( images != null ) {
      Image image;
      
      for ( int n = 0; n < images.length; n++ ) {
        // try to get an image
        if ( ( image = images[ n ] ) != null ) {
          // get the allocated bytes
          int pixels = image.getWidth() * image.getHeight();
          int bytes = pixels << 1;
          
          // substract the allocated bytes
          allocatedBytes -= bytes;
        }
      }
    }
  }
}
