/*
 * Multipart HTTP entity that reports upload progress as bytes are written. writeTo wraps the
 * destination stream in a CountingOutputStream, which passes writes through to it and calls the
 * ProgressListener after each piece. Large writes are split into 20-byte pieces so reports come
 * more often. The total passed to the listener is read from this entity's count on every report,
 * so setCount decides it.
 */
package org.brileno.lib.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * 多文件上传进度工具类.
 *
 */
public class CustomMultiPartEntity extends MultipartEntity {
  /**
   * Total reported to the listener as its first argument. It stays 0 until setCount is called, so
   * set it before writeTo runs.
   */
  private long count;
  public long getCount() {
    return count;
  }
  public void setCount(long count) {
    this.count = count;
  }

  private final ProgressListener listener;

  public CustomMultiPartEntity(final ProgressListener listener) {
      super();
      this.listener = listener;
  }

  public CustomMultiPartEntity(final HttpMultipartMode mode, final ProgressListener listener) {
      super(mode);
      this.listener = listener;
  }

  public CustomMultiPartEntity(HttpMultipartMode mode, final String boundary,
          final Charset charset, final ProgressListener listener) {
      super(mode, boundary, charset);
      this.listener = listener;
  }

  /**
   * Each call wraps the stream in a fresh counter, so the transferred count restarts at 0 on every
   * write of the entity.
   */
  @Override
  public void writeTo(OutputStream outputStream) throws IOException {
      super.writeTo(new CountingOutputStream(this, outputStream, listener));
  }

  public static class CountingOutputStream extends FilterOutputStream {
    private static final int MIN_UPLOAD_UNIT = 20;

      private final ProgressListener listener;
      private long transferred;
      /**
       * Read on every report to fetch the current total through getCount.
       */
      private CustomMultiPartEntity entity = null;

      public CountingOutputStream(CustomMultiPartEntity entity,
              final OutputStream out, final ProgressListener listener) {
          super(out);
          this.listener = listener;
          this.entity = entity;
          transferred = 0;
      }

      @Override
      public void write(byte[] buffer, int offset, int length) throws IOException {
          // A write longer than 20 bytes is sent in 20-byte pieces with a report after each. For
          // example, 50 bytes from offset 0 in a 50-byte buffer go out as 20, 20, then 10,
          // reporting 20, 40 and 50. Writes of 20 bytes or fewer go out in one piece with one
          // report.
          if(length > MIN_UPLOAD_UNIT){
            // 按小块写出, 以便更细粒度地回报进度
            int end = 0, begin = offset;
            while(begin < buffer.length){
              end = begin + MIN_UPLOAD_UNIT;
              if(end <= (offset + length)) {
                out.write(buffer, begin, MIN_UPLOAD_UNIT);
                transferred += MIN_UPLOAD_UNIT;
                begin = end;
                this.listener.transferred(this.entity.getCount(), transferred);
              }else{
                // The last partial piece covers up to offset + length. The method returns after
                // reporting it.
                out.write(buffer, begin, offset + length - begin);
                transferred += (offset + length - begin);
                this.listener.transferred(this.entity.getCount(), transferred);
                return;
              }
            }
          }else{
            out.write(buffer, offset, length);
            transferred += length;
            this.listener.transferred(this.entity.getCount(), transferred);
          }
      }

      /**
       * A single byte adds 1 to the count and triggers a report.
       */
      @Override
      public void write(int b) throws IOException {
          out.write(b);
          transferred++;
          this.listener.transferred(this.entity.getCount(), transferred);
      }
  }

  public static interface ProgressListener {
      /**
       * total is the entity's count; transferred is the number of bytes written so far.
       */
      void transferred(long total, long transferred);
  }
}
