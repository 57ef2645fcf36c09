/*
 * Tests how UsbA4PrinterModule picks a printer language from the printer's IEEE 1284 device ID,
 * and the bytes it sends for each: URF and PWG raster, the PDF passed through, and PCL. print()
 * attaches a permitted printer with a given ID and prints the two-page test PDF in 2 copies.
 * rasterPages decodes the raster jobs and requires every pixel to be white. Further tests cover a
 * missing printer, permission or file, the PJL status query and the two run-length encoders.
 */
package com.telvovex

import com.facebook.react.bridge.JavaOnlyMap
import com.telvovex.host.UsbPermissionDialog
import com.telvovex.host.UsbPrinter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class UsbA4PrinterTest {
  private val esc = "\u001B"
  /**
   * The PJL universal exit sequence ends each job below and opens all but the PCL one.
   */
  private val uel = "$esc%-12345X"

  /** Two pages: 2 x 1 inch, then 1 x 2 inches (its own MediaBox). */
  private val pdf = File(RuntimeEnvironment.getApplication().cacheDir, "invoice.pdf").apply {
    writeText("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n" +
      "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 144 72] >> endobj\n" +
      "3 0 obj << /Type /Page /Parent 2 0 R >> endobj\n" +
      "4 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 72 144] >> endobj\n" +
      "trailer << /Root 1 0 R >>\n%%EOF\n", Charsets.ISO_8859_1)
  }

  /**
   * Resets devices, recorded bytes and permission requests before each test.
   */
  @Before fun noPrinterYet() { UsbPrinter.reset(); UsbPermissionDialog.resetRequests() }

  private fun print(deviceId: String, path: String = pdf.path): Settled {
    UsbPrinter.attach("/dev/bus/usb/001/004", 0x04F9, true, deviceId)
    return Settled().also { module<UsbA4PrinterModule>().printPdf(path, 2, it) }
  }

  /**
   * Reads raster pages as a printer would: a header of headerSize bytes giving width and height,
   * then per line a repeat count and run-length pixels, which must all be white. Returns the sizes.
   */
  private fun rasterPages(data: ByteBuffer, headerSize: Int, sizeAt: Int): List<List<Int>> {
    val pages = ArrayList<List<Int>>()
    // Pages are read until only the trailing exit sequence is left.
    while (data.remaining() > uel.length) {
      val start = data.position()
      val w = data.getInt(start + sizeAt)
      val h = data.getInt(start + sizeAt + 4)
      data.position(start + headerSize)
      var lines = 0
      while (lines < h) {
        // Each line starts with a repeat byte, and the line stands for that value plus 1 rows.
        lines += (data.get().toInt() and 0xFF) + 1
        var x = 0
        while (x < w) {
          val n = data.get().toInt() and 0xFF
          // A value up to 127 means one pixel byte repeated n + 1 times, and above that 257 - n
          // literal bytes follow. For example 5 gives six repeated pixels and 254 gives three
          // literals. White is 0xFF, read as -1.
          val count = if (n <= 127) n + 1 else 257 - n
          repeat(if (n <= 127) 1 else count) { assertEquals(-1, data.get().toInt()) }
          x += count
        }
        assertEquals(w, x)
      }
      assertEquals(h, lines)
      pages.add(listOf(w, h))
    }
    return pages
  }

  @Test fun urfJobHasTheFileHeaderPageCountAndWhitePages() {
    // URF is chosen even though PCL, PDF and PWG are also listed. The 17-byte start is the 9-byte
    // exit sequence and UNIRAST with a 0 byte. The page count is 4, two pages times two copies.
    assertEquals("URF", print("MFG:Maker;MDL:X;CMD:PCL,PDF,PWG,URF;").value)
    val job = ByteBuffer.wrap(UsbPrinter.received())
    assertEquals(uel + "UNIRAST\u0000", String(job.array(), 0, 17, Charsets.ISO_8859_1))
    assertEquals(4, job.getInt(17))
    job.position(21)
    // At 600 dpi the 2 x 1 inch page is 1200 x 600 and the 1 x 2 inch page is 600 x 1200, repeated
    // for each copy. Each page header is 32 bytes with the width at offset 12.
    assertEquals(listOf(listOf(1200, 600), listOf(600, 1200), listOf(1200, 600), listOf(600, 1200)), rasterPages(job, 32, 12))
    assertEquals(uel, job.array().text().takeLast(uel.length))
  }

  @Test fun pwgJobHasTheSyncWordAndA4PageHeaders() {
    // The COMMAND SET key is accepted with spaces and in lower case, and PWG wins over PDF.
    assertEquals("PWG", print("MFG:Maker;COMMAND SET: pdf , pwg;").value)
    val job = ByteBuffer.wrap(UsbPrinter.received())
    assertEquals(uel + "RaS2", String(job.array(), 0, 13, Charsets.ISO_8859_1))
    job.position(13)
    assertEquals("PwgRaster", String(job.array(), 13, 9, Charsets.US_ASCII))
    assertEquals("iso_a4_210x297mm", String(job.array(), 13 + 1732, 16, Charsets.US_ASCII))
    // Each page header is 1796 bytes, starting with PwgRaster, with the width at 372 and the A4
    // media name at 1732. At 300 dpi the pages are 600 x 300 and 300 x 600.
    assertEquals(listOf(listOf(600, 300), listOf(300, 600), listOf(600, 300), listOf(300, 600)), rasterPages(job, 1796, 372))
  }

  @Test fun pdfJobIsTheFileBetweenPjlCopiesAndTheExitSequence() {
    // The PDF bytes go out unchanged between the PJL copies and language lines and the closing
    // exit sequence.
    assertEquals("PDF", print("CMD:PJL,PDF;").value)
    assertEquals(uel + "@PJL SET COPIES=2\r\n@PJL ENTER LANGUAGE=PDF\r\n" + pdf.readText(Charsets.ISO_8859_1) + uel,
      UsbPrinter.received().text())
  }

  @Test fun pclJobResetsSetsCopiesAndFramesEachPageInARasterBlock() {
    // PCL starts with a reset and sets copies to 2 once, so the pages are not repeated. Each page
    // is framed by its resolution, width, start, end and form feed, with no row data for these
    // white pages.
    assertEquals("PCL", print("CMD:PJL,PCL5E;").value)
    assertEquals("${esc}E${esc}&l2X" +
      "$esc*t600R$esc*r900S$esc*r1A$esc*rC\u000C" + "$esc*t600R$esc*r300S$esc*r1A$esc*rC\u000C" + uel,
      UsbPrinter.received().text())
  }

  @Test fun languageIsChosenFromTheDeviceIdOrTheJobIsRefused() {
    for ((deviceId, result) in listOf("CMD:PCL5C,PDF;" to "PDF", "cmd:pcl;" to "PCL", "CMD:PCL6,POSTSCRIPT;" to "UNSUPPORTED",
        "MFG:Maker;" to "UNSUPPORTED")) {
      val settled = print(deviceId)
      // PDF wins over PCL5C, a lower-case cmd key still gives PCL, and PCL6 with PostScript, or no
      // CMD at all, gives UNSUPPORTED. The result may be a value or a rejection code, and the
      // deviceId labels any failure.
      assertEquals(deviceId, result, settled.value ?: settled.code)
    }
    // A path with no file rejects with NO_FILE.
    assertEquals("NO_FILE", print("CMD:URF;", "/sdcard/missing.pdf").code)
  }

  @Test fun withoutAPrinterOrPermissionNothingIsSent() {
    val module = module<UsbA4PrinterModule>()
    assertEquals(false, Settled().also { module.isConnected(it) }.value)
    // With no printer, isConnected is false and printPdf rejects with NOT_FOUND.
    assertEquals("NOT_FOUND", Settled().also { module.printPdf(pdf.path, 1, it) }.code)

    val printer = UsbPrinter.attach("/dev/bus/usb/001/005", 0x03F0, false, "CMD:URF;")
    assertEquals(true, Settled().also { module.isConnected(it) }.value)
    // With a printer but no permission, isConnected is true and printPdf rejects with
    // NO_PERMISSION. It records one request for that printer and writes nothing.
    assertEquals("NO_PERMISSION", Settled().also { module.printPdf(pdf.path, 1, it) }.code)
    assertEquals(listOf(printer), UsbPermissionDialog.requests())
    assertEquals(0, UsbPrinter.received().size)
  }

  @Test fun diagnoseSendsThePjlStatusQueryAndReturnsTheReply() {
    UsbPrinter.attach("/dev/bus/usb/001/006", 0x04A9, true, "MFG:Canon;CMD:PDF;")
    // replyWith sets what the printer answers to the query.
    UsbPrinter.replyWith("@PJL INFO STATUS\r\nCODE=10001\r\n")
    val report = Settled().also { module<UsbA4PrinterModule>().diagnose(it) }.value as JavaOnlyMap
    assertEquals("$uel@PJL\r\n@PJL INFO STATUS\r\n$uel", UsbPrinter.received().text())
    // The report holds the device ID, the language chosen from it and the printer's raw reply.
    assertEquals(listOf("MFG:Canon;CMD:PDF;", "PDF", "@PJL INFO STATUS\r\nCODE=10001\r\n"),
      listOf("deviceId", "language", "pjlReply").map { report.getString(it) })
  }

  @Test fun rasterLinesAndPclRowsArePackBitsEncoded() {
    val module = module<UsbA4PrinterModule>()
    val data = byteArrayOf(0, 0, 0, 1, 2, 3, 3, 9)
    // Here PackBits covers the first 7 bytes: three 0s become -2 then 0, the literals 1 and 2
    // become 1 then 1, 2, and the two 3s become -1 then 3.
    assertArrayEquals(byteArrayOf(-2, 0, 1, 1, 2, -1, 3), module.packBits(data, 7))
    val line = ByteArrayOutputStream().also { module.writeRasterLine(it, data, 4) }.toByteArray()
    // The raster line uses the opposite scheme, the one rasterPages reads, over all 8 bytes. The 4
    // passed in comes first, then three 0s as 2, 0, the literals as -1, 1, 2, two 3s as 1, 3, and
    // one 9 as 0, 9.
    assertArrayEquals(byteArrayOf(4, 2, 0, -1, 1, 2, 1, 3, 0, 9), line)
  }
}
