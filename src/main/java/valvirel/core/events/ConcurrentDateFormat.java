/*
 * Formats dates through a small pool of SimpleDateFormat instances, so that concurrent callers do
 * not share one formatter at the same moment.
 */
package valvirel.core.events;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ConcurrentDateFormat {

  private final String pattern;
  private final Locale locale;
  private final BlockingQueue<SimpleDateFormat> queue;

  public ConcurrentDateFormat(String pattern, Locale locale) {
    this.pattern = pattern;
    this.locale = locale;
    // Holds at most three idle formatters. When the queue is full, offer drops a returned
    // formatter.
    this.queue = new LinkedBlockingQueue<SimpleDateFormat>(3);
    Calendar.getInstance(locale);
  }

  public String format(Date date) {
    // An empty pool creates a fresh formatter instead of blocking. The formatter is returned even
    // if format throws.
    SimpleDateFormat dateFormat = queue.poll();
    if (dateFormat == null) {
      dateFormat = new SimpleDateFormat(pattern, locale);
    }

    try {
      return dateFormat.format(date);
    } finally {
      queue.offer(dateFormat);
    }
  }
}
