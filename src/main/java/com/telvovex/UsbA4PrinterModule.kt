package com.telvovex

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.pdf.PdfRenderer
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.ParcelFileDescriptor
import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer

import kotlin.text.Charsets

/**
 * Sends PDFs straight to a USB printer, with no printer driver. The job format
 * is selected by what the printer advertises in its IEEE-1284 device-ID "CMD:"
 * list: URF raster, PWG Raster, raw PDF or PCL raster.
 *
 * Only a bulk-OUT endpoint is required. Pages are rendered one at a time.
 *
 * JS API (via NativeModules.UsbA4Printer):
 *   diagnose() - describe attached USB devices and probe the printer
 *   printPdf(path, copies) - print a PDF file in the printer's language
 *   isConnected() - true if a device from a known printer vendor is plugged in
 */
class UsbA4PrinterModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  companion object {
    private const val TAG = "UsbA4Printer"
    private const val ESC = "\u001B"
    private const val UEL = "$ESC%-12345X"

    // USB vendor IDs of printer makers; devices are matched on vendor ID.
    private val PRINTER_VENDORS: Map<Int, String> = mapOf(
      0x04E8 to "Samsung",
      0x03F0 to "",
      0x04A9 to "Canon",
      0x04B8 to "Epson",
      0x04F9 to "Brother",
      0x043D to "Lexmark",
      0x0924 to "Xerox",
      0x0482 to "Kyocera",
      0x05CA to "Ricoh",
      0x132B to "Konica Minolta",
      0x06BC to "",
      0x232B to "Pantum",
      0x04DD to "Sharp",
      0x413C to "Dell",
    )
  }

  private val usbManager: UsbManager
    get() = reactContext.getSystemService(Context.USB_SERVICE) as UsbManager

  private class Opened(
    val connection: UsbDeviceConnection,
    val intf: UsbInterface,
    val outEp: UsbEndpoint,
    val inEp: UsbEndpoint?,
    val deviceId: String,
    val lang: Lang?,
  ) {
    fun close() {
      connection.releaseInterface(intf)
      connection.close()
    }
  }

  private class PrinterError(val code: String, message: String) : Exception(message)

  private fun hasBulkOut(intf: UsbInterface): Boolean =
    (0 until intf.endpointCount).any { i ->
      val ep = intf.getEndpoint(i)
      ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
        ep.direction == UsbConstants.USB_DIR_OUT
    }

  /** All attached printers we can talk to, paired with the interface to use.
   * Prefers a printer-class (7) interface whose protocol isn't 4, then any
   * printer-class interface, then any interface with a bulk-OUT endpoint. */
  private fun candidates(): List<Pair<UsbDevice, UsbInterface>> {
    return usbManager.deviceList.values
      .filter { it.vendorId in PRINTER_VENDORS }
      .mapNotNull { device ->
        val interfaces = (0 until device.interfaceCount).map { device.getInterface(it) }
        val printerClass = interfaces.filter { it.interfaceClass == UsbConstants.USB_CLASS_PRINTER }
        val match = printerClass.firstOrNull { it.interfaceProtocol != 4 }
          ?: printerClass.firstOrNull()
          ?: interfaces.firstOrNull { hasBulkOut(it) }
        if (match != null) device to match else null
      }
  }

  /**
   * Open the first candidate that can be opened (and, when [needLang] is set,
   * that advertises a supported language) and return it still open. Throws
   * PrinterError with a precise code when no reachable printer can handle the job.
   */
  private fun openPrinter(needLang: Boolean): Opened {
    val cands = candidates()
    if (cands.isEmpty()) throw PrinterError(
      "NOT_FOUND",
      "No USB printer found — check the OTG cable and that the printer is on"
    )
    var sawLang: String? = null
    for ((device, intf) in cands) {
      if (!usbManager.hasPermission(device)) {
        requestPermission(device)
        throw PrinterError("NO_PERMISSION", "Allow USB access in the popup, then press again")
      }
      val p = open(device, intf) ?: continue  // couldn't open or claim it
      if (needLang && p.lang == null) { sawLang = p.deviceId; p.close(); continue }
      return p
    }
    if (sawLang != null) throw PrinterError(
      "UNSUPPORTED",
      "Printer language not supported (needs URF, PWG, PDF or PCL): $sawLang"
    )
    throw PrinterError("OPEN_FAILED", "Could not open the USB printer")
  }

  // Human-readable USB topology for diagnostics: vendor/product IDs, manufacturer,
  // product and each interface.
  private fun describeUsbDevices(): String {
    val sb = StringBuilder()
    for (device in usbManager.deviceList.values) {
      val mfg = runCatching { device.manufacturerName }.getOrNull().orEmpty()
      val product = runCatching { device.productName }.getOrNull().orEmpty()
      sb.append(
        "%04X:%04X %s %s class=%d\n".format(
          device.vendorId, device.productId, mfg, product, device.deviceClass
        )
      )
      for (i in 0 until device.interfaceCount) {
        val intf = device.getInterface(i)
        sb.append(
          "$i class=${intf.interfaceClass} sub=${intf.interfaceSubclass} " +
            "proto=${intf.interfaceProtocol} bulkOut=${hasBulkOut(intf)}\n"
        )
      }
    }
    return if (sb.isEmpty()) "(no USB devices — check OTG cable / adapter)" else sb.toString().trim()
  }

  private fun requestPermission(device: UsbDevice) {
    val intent = PendingIntent.getBroadcast(
      reactContext, 0, Intent("com.telvovex.USB_PERMISSION").setPackage(reactContext.packageName),
      PendingIntent.FLAG_MUTABLE,
    )
    usbManager.requestPermission(device, intent)
  }

  private fun open(device: UsbDevice, intf: UsbInterface): Opened? {
    val connection = usbManager.openDevice(device) ?: return null
    if (!connection.claimInterface(intf, true)) {
      connection.close()
      return null
    }
    var outEp: UsbEndpoint? = null
    var inEp: UsbEndpoint? = null
    for (i in 0 until intf.endpointCount) {
      val ep = intf.getEndpoint(i)
      if (ep.type != UsbConstants.USB_ENDPOINT_XFER_BULK) continue
      if (ep.direction == UsbConstants.USB_DIR_OUT) outEp = ep else inEp = ep
    }
    if (outEp == null) {
      connection.releaseInterface(intf)
      connection.close()
      return null
    }
    val deviceId = readDeviceId(connection, intf)
    return Opened(connection, intf, outEp, inEp, deviceId, pickLanguage(deviceId))
  }

  private fun send(p: Opened, data: ByteArray) {
    var offset = 0
    val chunk = 16 * 1024
    while (offset < data.size) {
      val toWrite = minOf(chunk, data.size - offset)
      val n = p.connection.bulkTransfer(p.outEp, data, offset, toWrite, 30_000)
      if (n < 0) throw Exception("USB write failed at byte $offset")
      offset += n
    }
  }

  private fun send(p: Opened, text: String) = send(p, text.toByteArray(Charsets.ISO_8859_1))

  // Collects whatever the printer sends back on its IN endpoint over a few timed reads.
  private fun readReply(p: Opened, tries: Int = 5): String {
    val ep = p.inEp ?: return "(no IN endpoint)"
    val sb = StringBuilder()
    val buf = ByteArray(4096)
    repeat(tries) {
      val n = p.connection.bulkTransfer(ep, buf, buf.size, 1_500)
      if (n > 0) sb.append(String(buf, 0, n, Charsets.ISO_8859_1))
    }
    return if (sb.isEmpty()) "(no reply)" else sb.toString()
  }

  // IEEE 1284 GET_DEVICE_ID (class request 0x00, value 0): returns length-prefixed
  // text "MFG..;MDL..;CMD:..; ..;" — the printer's own list of supported languages.
  private fun readDeviceId(connection: UsbDeviceConnection, intf: UsbInterface): String {
    val buf = ByteArray(1024)
    val reqType = UsbConstants.USB_TYPE_CLASS or UsbConstants.USB_DIR_IN or 0x01
    val index = (intf.id shl 8) or intf.alternateSetting
    val n = connection.controlTransfer(reqType, 0x00, 0, index, buf, buf.size, 3_000)
    if (n < 2) return ""
    val len = (((buf[0].toInt() and 0xFF) shl 8) or (buf[1].toInt() and 0xFF)).coerceIn(2, n)
    return String(buf, 2, len - 2, Charsets.ISO_8859_1)
  }

  // How a printer wants the job delivered, picked from what the printer advertises.
  private enum class Lang { URF, PWG, PDF, PCL }

  // Map the "CMD:<list>" advertised in the printer's device id to a language.
  // Preference: URF, then PWG, then raw PDF, then PCL.
  private fun pickLanguage(deviceId: String): Lang? {
    val m = Regex("(?:CMD|COMMAND SET):([^;]*)", RegexOption.IGNORE_CASE).find(deviceId)
      ?: return null
    val langs = m.groupValues[1].split(',').map { it.trim().uppercase() }.toSet()
    return when {
      langs.contains("URF") -> Lang.URF
      langs.any { it == "PWGRASTER" || it == "PWG" || it == "PWG_RASTER" } -> Lang.PWG
      langs.contains("PDF") -> Lang.PDF
      langs.any { it == "PCL" || it == "PCL5" || it == "PCL5E" || it == "PCL5C" } -> Lang.PCL
      else -> null
    }
  }

  @ReactMethod
  fun diagnose(promise: Promise) {
    val out = Arguments.createMap()
    runCatching { describeUsbDevices() }
      .onSuccess { out.putString("usbDevices", it) }
      .onFailure { out.putString("usbDevices", "(error: ${it.message})") }

    val p = try {
      openPrinter(false)
    } catch (e: PrinterError) {
      if (e.code == "NO_PERMISSION") {
        promise.reject(e.code, e.message)
        return
      }
      out.putString("printer", "${e.code}: ${e.message}")
      promise.resolve(out)
      return
    }
    try {
      out.putString("deviceId", p.deviceId.ifEmpty { "(no reply)" })
      out.putString("language", p.lang?.name ?: "NOT SUPPORTED")
      send(p, "$UEL@PJL\r\n@PJL INFO STATUS\r\n$UEL")
      out.putString("pjlReply", readReply(p))
      promise.resolve(out)
    } catch (e: Exception) {
      Log.e(TAG, "diagnose failed", e)
      promise.reject("DIAGNOSE_ERROR", e.message, e)
    } finally {
      p.close()
    }
  }

  @ReactMethod
  fun isConnected(promise: Promise) {
    promise.resolve(candidates().isNotEmpty())
  }

  @ReactMethod
  fun printPdf(path: String, copies: Int, promise: Promise) {
    val pdf = File(path.removePrefix("file://"))
    if (!pdf.exists()) { promise.reject("NO_FILE", "PDF not found: $path"); return }
    val n = copies.coerceAtLeast(1)

    var p: Opened? = null
    try {
      p = openPrinter(true)
      when (p.lang!!) {
        Lang.URF -> printRaster(p, pdf, n, urf = true)
        Lang.PWG -> printRaster(p, pdf, n, urf = false)
        Lang.PDF -> printPdfDirect(p, pdf, n)
        Lang.PCL -> printPcl(p, pdf, n)
      }
      promise.resolve(p.lang!!.name)
    } catch (e: PrinterError) {
      promise.reject(e.code, e.message)
    } catch (e: Exception) {
      Log.e(TAG, "printPdf failed", e)
      promise.reject("PRINT_ERROR", e.message, e)
    } finally {
      p?.close()
    }
  }

  // Walks the PDF pages, closing each before the next.
  private fun forEachPage(pdf: File, block: (PdfRenderer.Page) -> Unit) {
    ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY).use { pfd ->
      val renderer = PdfRenderer(pfd)
      try {
        for (i in 0 until renderer.pageCount) renderer.openPage(i).use { block(it) }
      } finally {
        renderer.close()
      }
    }
  }

  private fun pageWidthPx(page: PdfRenderer.Page, dpi: Int): Int =
    Math.round(page.width.toFloat() / 72f * dpi)

  private fun pageHeightPx(page: PdfRenderer.Page, dpi: Int): Int =
    Math.round(page.height.toFloat() / 72f * dpi)

  /**
   * Renders a page to 8-bit grayscale scan lines (luminance, white = 255) and
   * hands each one, as a new array, to [onLine].
   *
   * Rendered one stripe of 256 rows at a time so a full-page bitmap is never
   * allocated.
   */
  fun renderGrayLines(page: PdfRenderer.Page, dpi: Int, onLine: (ByteArray) -> Unit) {
    val width = pageWidthPx(page, dpi)
    val height = pageHeightPx(page, dpi)
    val scale = width.toFloat() / page.width
    val stripe = 256
    val bmp = Bitmap.createBitmap(width, stripe, Bitmap.Config.ARGB_8888)
    val px = IntArray(width)
    try {
      var y = 0
      while (y < height) {
        bmp.eraseColor(Color.WHITE)
        val m = Matrix()
        m.setScale(scale, scale)
        m.postTranslate(0f, -y.toFloat())
        page.render(bmp, null, m, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
        val rows = minOf(stripe, height - y)
        for (r in 0 until rows) {
          bmp.getPixels(px, 0, width, 0, r, width, 1)
          val line = ByteArray(width)
          for (x in 0 until width) {
            val c = px[x]
            val lum = ((c shr 16 and 0xFF) * 299 + (c shr 8 and 0xFF) * 587 + (c and 0xFF) * 114) / 1000
            line[x] = lum.toByte()
          }
          onLine(line)
        }
        y += stripe
      }
    } finally {
      bmp.recycle()
    }
  }

  // --- URF / PWG raster ---------------------------------------------------------

  private fun printRaster(p: Opened, pdf: File, copies: Int, urf: Boolean) {
    // Each page is rasterized and sent on its own, once per copy, so only one encoded page is
    // held in memory at a time.
    val rawDpi = if (urf) 600 else 300
    var pageCount = 0
    forEachPage(pdf) { pageCount++ }
    val total = pageCount * copies

    send(p, UEL)
    if (urf) {
      // The total number of printed pages follows as a big-endian int.
      val ph = ByteBuffer.allocate(12)
        .put("UNIRAST\u0000".toByteArray(Charsets.US_ASCII))
        .putInt(total)
        .array()
      send(p, ph)
    } else {
      send(p, "RaS2")
    }
    repeat(copies) {
      forEachPage(pdf) { page ->
        val w = pageWidthPx(page, rawDpi)
        val h = pageHeightPx(page, rawDpi)
        val out = ByteArrayOutputStream(64 * 1024)
        out.write(
          if (urf) urfPageHeader(w, h, rawDpi)
          else pwgPageHeader(page, w, h, rawDpi),
        )
        writeRasterLines(out) { emit -> renderGrayLines(page, rawDpi, emit) }
        send(p, out.toByteArray())
      }
    }
    send(p, UEL)
  }

  // URF per-page header: 32 bytes, with width, height and resolution at
  // offsets 12, 16 and 20.
  private fun urfPageHeader(w: Int, h: Int, dpi: Int): ByteArray {
    val bb = ByteBuffer.allocate(32)
    bb.put(0, 0x08)
    bb.put(1, 0)
    bb.put(2, 1)
    bb.put(3, 4)
    bb.putInt(12, w)
    bb.putInt(16, h)
    bb.putInt(20, dpi)
    return bb.array()
  }

  // Returns a 1796-byte PwgRaster page header.
  private fun pwgPageHeader(page: PdfRenderer.Page, w: Int, h: Int, dpi: Int): ByteArray {
    val bb = ByteBuffer.allocate(1796)
    fun putAscii(offset: Int, s: String) {
      val b = s.toByteArray(Charsets.US_ASCII)
      for (i in b.indices) bb.put(offset + i, b[i])
    }
    putAscii(0, "PwgRaster")
    bb.putInt(276, dpi)
    bb.putInt(280, dpi)
    bb.putInt(340, 1)
    bb.putInt(352, page.width)   // PDF points
    bb.putInt(356, page.height)  // PDF points
    bb.putInt(372, w)
    bb.putInt(376, h)
    bb.putInt(384, 8)
    bb.putInt(388, 8)
    bb.putInt(392, w)
    bb.putInt(400, 18)
    bb.putInt(420, 1)
    bb.putInt(456, 1)
    bb.putInt(460, 1)
    bb.putInt(484, 4)
    putAscii(1732, "iso_a4_210x297mm")
    return bb.array()
  }

  // Encodes raster lines, folding identical consecutive lines (up to 255
  // repeats) into one line with a repeat count.
  private fun writeRasterLines(
    out: ByteArrayOutputStream,
    render: (onLine: (line: ByteArray) -> Unit) -> Unit,
  ) {
    var bufLine: ByteArray? = null
    var count = 0

    fun flush() {
      val bl = bufLine ?: return
      writeRasterLine(out, bl, count)
    }

    render { l ->
      val bl = bufLine
      if (bl == null || count >= 255 || !l.contentEquals(bl)) {
        flush()
        bufLine = l
        count = 0
      } else {
        count++
      }
    }
    flush()
  }

  // Writes one raster line: its repeat count, then the pixels PackBits-style
  // (a run as length-1 and the byte, a literal block as 257-length and the bytes).
  fun writeRasterLine(out: ByteArrayOutputStream, line: ByteArray, repeat: Int) {
    out.write(repeat)
    val colors = line.size
    var start = 0
    while (start < colors) {
      var run = 1
      while (start + run < colors && run < 128 && line[start + run] == line[start]) run++
      if (run < 2) {
        var literal = 0
        var i = start
        while (i < colors && literal < 128) {
          if (i + 1 < colors && line[i + 1] == line[i]) break
          literal++
          i++
        }
        if (literal == 1) {
          out.write(0)
          out.write(line[start].toInt())
        } else {
          out.write(257 - literal)
          out.write(line, start, literal)
        }
        start += literal
      } else {
        out.write(run - 1)
        out.write(line[start].toInt())
        start += run
      }
    }
  }

  // --- Raw PDF ------------------------------------------------------------------

  private fun printPdfDirect(p: Opened, pdf: File, copies: Int) {
    // The PDF is sent unchanged, preceded by the copy count and a PJL language switch.
    send(p, "$UEL@PJL SET COPIES=" + copies + "\r\n@PJL ENTER LANGUAGE=PDF\r\n")
    send(p, pdf.readBytes())
    send(p, UEL)
  }

  // --- PCL raster ---------------------------------------------------------------

  // Each page is thresholded to one bit per pixel with a fixed inset trimmed from
  // both sides; blank rows are only counted and flushed before the next inked row.
  private fun printPcl(p: Opened, pdf: File, copies: Int) {
    send(p, "${ESC}E${ESC}&l" + copies + "X")
    val rawDpi = 600
    val left = 150
    forEachPage(pdf) { page ->
      val W = pageWidthPx(page, rawDpi) - left * 2
      val out = ByteArrayOutputStream(64 * 1024)
      out.write(("$ESC*t600R$ESC*r" + W + "S$ESC*r1A").toByteArray(Charsets.ISO_8859_1))
      val bytesPerRow = (W + 7) / 8
      var blank = 0
      val threshold = 160
      renderGrayLines(page, rawDpi) { line ->
        val row = ByteArray(bytesPerRow)
        var used = 0
        for (x in 0 until W) if ((line[left + x].toInt() and 0xFF) < threshold) {
          val b = x shr 3
          row[b] = (row[b].toInt() or (0x80 ushr (x and 7))).toByte()
          used = b + 1
        }
        if (used == 0) { blank++; return@renderGrayLines }
        if (blank > 0) {
          out.write(("$ESC*b" + blank + "Y").toByteArray(Charsets.ISO_8859_1))
          blank = 0
        }
        val packed = packBits(row, used)
        out.write(("$ESC*b2m" + packed.size + "W").toByteArray(Charsets.ISO_8859_1))
        out.write(packed)
      }
      out.write("$ESC*rC\u000C".toByteArray(Charsets.ISO_8859_1))
      send(p, out.toByteArray())
    }
    send(p, UEL)
  }

  // TIFF PackBits over the first [length] bytes: a run of a repeated byte, or a literal block.
  fun packBits(data: ByteArray, length: Int): ByteArray {
    val out = ByteArrayOutputStream(length / 64 + length + 2)
    var start = 0
    while (start < length) {
      var run = 1
      while (start + run < length && run < 128 && data[start + run] == data[start]) run++
      if (run < 2) {
        var literal = 0
        var i = start
        while (i < length && literal < 128) {
          if (i + 1 < length && data[i + 1] == data[i]) break
          literal++
          i++
        }
        out.write(literal - 1)
        out.write(data, start, literal)
        start += literal
      } else {
        out.write(257 - run)
        out.write(data[start].toInt())
        start += run
      }
    }
    return out.toByteArray()
  }

  override fun getName(): String = "UsbA4Printer"
}
