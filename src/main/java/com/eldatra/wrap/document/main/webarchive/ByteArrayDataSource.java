package com.eldatra.wrap.document.main.webarchive;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import javax.activation.DataSource;

/**
 * An DataSource that wraps an IntputStream nicely
 */ 
public class ByteArrayDataSource implements DataSource {
  /**
   * Either data is given up front, or it stays null until loadData fills it from inputStream on
   * the first getInputStream call.
   */
  private byte[] data; // ByteArrayDataSource definitely knows about byte[]!
  private InputStream inputStream; // data or inputStream!

  /**
   * Once true, inputStream is never read again and every getInputStream call replays data.
   */
  private boolean dataLoaded = false;
  private String contentType;
  private String name;

  /**
   *  Creates a DataSource from an InputStream
   *
   *  @param inputStream  the stream from which the message should be 
   *                      constructed
   *  @param contentType  the MIME Content Type of this stream          
   *  @param name         the name of this object - suggested filename
   */
  public ByteArrayDataSource (InputStream inputStream, String contentType,
                              String name) {
        setContentType(contentType);
        setName(name);
        setInputStream(inputStream);
    }

  /**
   *  Creates a DataSource from a byte array
   *
   *  @param data         byte[] containing the data
   *  @param contentType  the MIME Content Type of this stream          
   *  @param name         the name of this object - suggested filename
   */
  public ByteArrayDataSource (byte[] data, String contentType, String name) {
        setContentType(contentType);
        setName(name);
        setData(data);
  }

  /**
   *  Creates a DataSource from a String
   *
   *  @param data         String containing data
   *  @param contentType  the MIME Content Type of this stream          
   *  @param name         the name of this object - suggested filename
   */
  public ByteArrayDataSource (String data, String contentType, String name) {
        setContentType(contentType);
        setName(name);
        // getBytes() uses the JVM's default charset, so the stored bytes depend on the platform.
        setData(data.getBytes());
  }

  /**
   * load all data from the inputstream
   * until the end of the stream is reached
   */
  void loadData() throws IOException {
      // read data from the input stream
      int i;
      byte[] newdata;
      // The read buffer is reused, so each chunk is copied out before the next read overwrites it.
      newdata = new byte[8192];
      while ((i = inputStream.read(newdata)) != -1) {
        int count = i;
        // read returns -1 at end of stream. A zero-length read adds nothing and is skipped.
        if (count <= 0) continue;
        // copyOf trims the chunk to count, so data never carries unused buffer bytes.
        if (data == null) data = Arrays.copyOf(newdata, count);
        else {
          byte[] olddata = data;
          // data grows by exactly count bytes per chunk. For example, reads of 8192 and then 1808
          // give lengths 8192 and then 10000.
          data = new byte[olddata.length + count];
          System.arraycopy (olddata,0,data,0,olddata.length);
          System.arraycopy (newdata,0,data,olddata.length,count);
        }
      }
      // An empty stream yields a zero-length array rather than null.
      if (data == null) data = new byte[0];
    // Marks the data loaded. The stream is left open.
    setData(data);
  }


  /**
   *  Sets the InputStream for use in creating this DataSource
   *
   * @param inputStream  an InputStream.
   */
  public void setInputStream(InputStream inputStream) {
      this.inputStream=inputStream;
  }

  /**
   *  Sets the content type for this DataSource
   *
   * @param contentType  the MIME Content Type of this stream          
   */
  public void setContentType(String contentType) {
      this.contentType=contentType;
  }

  /**
   *   Sets my name
   *
   *   @param name The name to set the ByteArrayDataSource to
   */
  public void setName(String name) {
      this.name=name;
  }

  /**
   *   Sets the array containing the data from this DataSource
   *
   *   @param data The byte array containing the data to be set
   */
  public void setData(byte[] data) {
          this.data = data;
          dataLoaded = true;
  }

  /**
   *   Returns the byte array as an input stream
   *
   *  @return An InputStream representing the byte array.
   *
   * @exception  IOException  if an I/O error prevents a stream from
   *                          being returned
   */
    public InputStream getInputStream() throws IOException {
        if(!dataLoaded) {
            loadData();
        }
        // Each call returns a fresh stream, so the same content can be read any number of times.
        return new ByteArrayInputStream(data);
    }

  /**
   *   Not supported: ByteArrayDataSource is a read-only object.
   *
   *  @exception UnsupportedOperationException always
   */
  public OutputStream getOutputStream() throws IOException {
      throw new UnsupportedOperationException("This is a read-only DataSource");
  }

  /**
   *   Returns the DataSource's content type
   *
   *   @return The DataSource's content type
   */
  public String getContentType() {
      return contentType;
  }

  /**
   *   Returns the DataSource's name.
   *   The name is implementation dependent. 
   *   The focus here is that ByteArrayDataSource's
   *   may have a name to facilitate storage and 
   *   much easier debugging
   *
   *   @return The DataSource's name
   */
  public String getName() {
      return name;
  }
  
  
}
