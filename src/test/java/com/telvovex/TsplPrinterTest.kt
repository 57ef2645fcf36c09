/*
 * Exercises TSPLPrinterModule over USB and Bluetooth. UsbPrinter and BluetoothPrinter attach or
 * pair devices and record the bytes each job writes, and UsbPermissionDialog records and grants
 * permission requests. Text and barcode labels are parsed back into TSPL command lines by
 * commands(), which also records whether each BITMAP carries ink. Receipts and images are compared
 * byte by byte. The @Before hook resets both transports and the request list, so every test starts
 * with no device.
 */
package com.telvovex

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.telvovex.host.BluetoothPrinter
import com.telvovex.host.UsbPermissionDialog
import com.telvovex.host.UsbPrinter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class TsplPrinterTest {
  private val mac = "00:11:22:33:44:55"
  private val usb = "/dev/bus/usb/001/007"

  /**
   * Without these resets, devices and recorded bytes from an earlier test would show up in
   * received() and requests().
   */
  @Before fun noPrinterYet() { UsbPrinter.reset(); BluetoothPrinter.reset(); UsbPermissionDialog.resetRequests() }

  /**
   * The TSPL commands a label printer reads, with each BITMAP's dot rows cut off after its header;
   * inked gets, for each BITMAP, whether any of its dots prints (a 0 bit).
   */
  private fun commands(job: ByteArray, inked: MutableList<Boolean>): List<String> {
    // Walks the job one CRLF-terminated command at a time. A BITMAP line holds five comma fields
    // and then raw dot bytes, width in bytes times rows, followed by CRLF. For example, BITMAP
    // 19,20,35,20,0 carries 35 * 20 = 700 dot bytes.
    val out = ArrayList<String>()
    val text = job.text()
    var at = 0
    while (at < job.size) {
      // Every command, the last one included, must end in CRLF; otherwise indexOf gives -1 and
      // substring throws.
      val line = text.substring(at, text.indexOf("\r\n", at))
      if (!line.startsWith("BITMAP ")) {
        out.add(line); at += line.length + 2; continue
      }
      val head = line.split(',').take(5)
      out.add(head.joinToString(","))
      // The dot bytes start right after the comma that ends the fifth field.
      val dots = at + head.joinToString(",").length + 1
      // Skips the width-bytes times rows dot bytes and then the CRLF that follows them.
      at = dots + head[2].toInt() * head[3].toInt() + 2
      // A byte other than 0xFF has at least one 0 bit, which is a printed dot.
      inked.add(job.copyOfRange(dots, at - 2).any { it != 0xFF.toByte() })
    }
    return out
  }

  private fun label(inked: MutableList<Boolean> = ArrayList(), job: Settled.() -> Unit): List<String> {
    val settled = Settled().apply(job)
    assertTrue(settled.code, settled.code == null)
    // Uses the USB recording if it holds anything and otherwise the Bluetooth one. The rejection
    // code serves as the failure message when the job did not resolve.
    return commands(if (UsbPrinter.received().isEmpty()) BluetoothPrinter.received() else UsbPrinter.received(), inked)
  }

  @Test fun usbLabelPrinterIsListedSelectedWithPermissionAndPrintsTheTestLabel() {
    val module = module<TSPLPrinterModule>()
    // With no device selected, printText rejects with NO_DEVICE.
    assertEquals("NO_DEVICE", Settled().also { module.printText(it) }.code)
    // The printer is attached without permission, so selecting it has to ask for it.
    val printer = UsbPrinter.attach(usb, 0x2D37, false, "")
    val listed = Settled().also { module.listUsbDevices(it) }.value as JavaOnlyArray
    assertEquals(listOf(usb, 0x2D37, "printer"),
      listed.getMap(0).let { listOf(it.getString("deviceName"), it.getInt("vendorId"), it.getString("deviceType")) })

    // A blank name rejects with INVALID_INPUT and an unknown path with DEVICE_NOT_FOUND. The
    // attached path resolves and records one permission request for that device, which grant()
    // then answers.
    assertEquals("INVALID_INPUT", Settled().also { module.selectDevice(" ", it) }.code)
    assertEquals("DEVICE_NOT_FOUND", Settled().also { module.selectDevice("/dev/bus/usb/009/009", it) }.code)
    assertEquals(null, Settled().also { module.selectDevice(usb, it) }.code)
    assertEquals(listOf(printer), UsbPermissionDialog.requests())
    UsbPermissionDialog.grant()

    // Once permission is granted, printText sends a fixed 60 x 30 mm test label with one TEXT line
    // and one copy.
    assertEquals(null, Settled().also { module.printText(it) }.code)
    assertEquals("SIZE 60 mm,30 mm\r\nGAP 2 mm,0 mm\r\nDENSITY 10\r\nDIRECTION 0\r\nREFERENCE 0,0\r\nCLS\r\n" +
      "TEXT 10,10,\"1\",0,2,2,\"acme labels\"\r\nPRINT 1\r\n", UsbPrinter.received().text())
  }

  @Test fun usbDeviceTypeComesFromTheDeviceClassOrItsFirstInterface() {
    val manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)
    val expected = ArrayList<String>()
    // Each pair is (device class, first interface class), where -1 means the device has no
    // interface. The index gives each path its own last digit, so sorting by deviceName restores
    // this order.
    for ((i, pair) in listOf(3 to -1, 7 to -1, 8 to -1, 2 to -1, 9 to -1, 0 to 8, 0 to 3, 0 to -1).withIndex()) {
      val interfaces = if (pair.second < 0) arrayOf() else arrayOf(UsbInterface(0, 0, "i", pair.second, 0, 0))
      val configuration = UsbConfiguration(1, "c", 0, 50).apply { setInterfaces(interfaces) }
      val device = UsbDevice.Builder("/dev/bus/usb/002/00$i", 1, 1, pair.first, 0, 0, "M", "P", "1.0",
        arrayOf(configuration), "$i", false, false, false, false, false).build(IUsbSerialReader.Default())
      shadowOf(manager).addOrUpdateUsbDevice(device, true)
    }
    val listed = Settled().also { module<TSPLPrinterModule>().listUsbDevices(it) }.value as JavaOnlyArray
    // By device class, 3 gives hid, 7 printer, 8 mass_storage, 2 communication and 9 unknown.
    // Class 0 defers to the first interface: 8 gives mass_storage, 3 gives
    // unknown_interface_class, and no interface gives unknown_interface.
    assertEquals(listOf("hid", "printer", "mass_storage", "communication", "unknown", "mass_storage",
        "unknown_interface_class", "unknown_interface"),
      (0 until listed.size()).map { listed.getMap(it) }.sortedBy { it.getString("deviceName") }.map { it.getString("deviceType") })
  }

  @Test fun pairedBluetoothDevicesAreListedWithTheirKindOnlyWhenBluetoothIsOn() {
    val module = module<TSPLPrinterModule>()
    // Before anything is paired, listing rejects with BLUETOOTH_NOT_AVAILABLE.
    assertEquals("BLUETOOTH_NOT_AVAILABLE", Settled().also { module.listBluetoothDevices(it) }.code)
    // These class-of-device values map to printer, phone, computer, audio and unknown. Each
    // address ends in its index, so sorting by address keeps this order.
    for ((i, kind) in listOf(0x0680, 0x020C, 0x0104, 0x0418, 0x1F00).withIndex()) BluetoothPrinter.pair("Device $i", "00:00:00:00:00:0$i", kind)
    val listed = Settled().also { module.listBluetoothDevices(it) }.value as JavaOnlyArray
    assertEquals(listOf("printer", "phone", "computer", "audio", "unknown"),
      (0 until listed.size()).map { listed.getMap(it) }.sortedBy { it.getString("address") }.map { it.getString("deviceClass") })
  }

  @Test fun barcodeLabelsOverBluetoothAndUsbPlaceHeaderNameBarcodePriceAndFooter() {
    val module = module<TSPLPrinterModule>()
    BluetoothPrinter.pair("Label printer", mac, 0x0680)
    val btInked = ArrayList<Boolean>()
    // A 40 x 30 mm label with 3 copies and header Cafe. The header bitmap sits at y 20 with 20
    // rows, the name at 45 (20 + 20 + 5) with 27 rows, and the barcode at 92 (45 + 27 + 20) with
    // height 50.
    val bt = label(btInked) { module.printBarcodeWithBluetoothMac(mac, "6291041500213", "Latte", 3, 40.0, 30.0, "2.50", true, false, "Cafe", "", this) }
    assertEquals(listOf("SIZE 40 mm,30 mm", "DENSITY 10", "REFERENCE 0,0", "CLS", "BITMAP 19,20,35,20,0", "BITMAP 19,45,35,27,0",
      "BARCODE 35,92,\"128\",50,1,0,2,4,\"6291041500213\""), bt.take(7))
    val price = bt[7].removePrefix("BITMAP ").split(',').map { it.toInt() }
    // At 8 dots per mm (40 mm is 320 dots, 40 bytes) a 30 mm label has rows 0 to 239. The price
    // bitmap ends 10 rows above the last one, at 229.
    assertEquals(239 - 10, price[1] + price[3])
    assertEquals("PRINT 3", bt.last())
    assertEquals("header, name and price carry drawn text", listOf(true, true, true), btInked)
    assertEquals("BT_DEVICE_NOT_FOUND", Settled().also {
      module.printBarcodeWithBluetoothMac("AA:BB:CC:DD:EE:FF", "1", "x", 1, 40.0, 30.0, "", false, false, "", "", it) }.code)

    UsbPrinter.attach(usb, 0x2D37, true, "")
    val hiddenInked = ArrayList<Boolean>()
    val hidden = label(hiddenInked) { module.printBarcodeWithUSBDevice(usb, "6291041500213", "Latte", 1, 40.0, 30.0, "2.50", true, true, "", "Thanks", this) }
    // With no header the name moves up to y 12 and the barcode to 59. A blank full-width 40-byte
    // by 30-row bitmap then sits at y 114, below the 50-dot barcode, and the price shares that y.
    // The footer sits at 211 with 22 rows.
    assertEquals(listOf("SIZE 40 mm,30 mm", "DENSITY 10", "REFERENCE 0,0", "CLS", "BITMAP 19,12,35,27,0",
      "BARCODE 35,59,\"128\",50,1,0,2,4,\"6291041500213\"", "BITMAP 0,114,40,30,0"), hidden.take(7))
    assertTrue(hidden[7], hidden[7].matches(Regex("BITMAP \\d+,114,\\d+,\\d+,0")))
    assertEquals(listOf("BITMAP 19,211,35,22,0", "PRINT 1"), hidden.drop(8))
    assertEquals("name, blank strip, price and footer", listOf(true, false, true, true), hiddenInked)
    // An unknown Bluetooth address rejects with BT_DEVICE_NOT_FOUND, and an unknown USB path with
    // DEVICE_NOT_FOUND.
    assertEquals("DEVICE_NOT_FOUND", Settled().also {
      module.printBarcodeWithUSBDevice("/dev/bus/usb/009/009", "1", "x", 1, 40.0, 30.0, "", false, false, "", "", it) }.code)
  }

  @Test fun headerIsLeftOutWhenTheLabelIsTooShortOrTooNarrowForIt() {
    val module = module<TSPLPrinterModule>()
    BluetoothPrinter.pair("Label printer", mac, 0x0680)
    val short = label { module.printBarcodeWithBluetoothMac(mac, "42", "Tea", 1, 40.0, 20.0, "1.00", true, false, "Cafe", "", this) }
    // On a 20 mm label the header is dropped, and the name takes y 20 where the header would have
    // begun.
    assertEquals("BITMAP 19,20,35,27,0", short[4])
    BluetoothPrinter.reset(); BluetoothPrinter.pair("Label printer", mac, 0x0680)
    val narrow = label { module.printBarcodeWithBluetoothMac(mac, "42", "Tea", 1, 40.0, 30.0, "", false, true, "Cafe ".repeat(60), "", this) }
    // A 300-character header is too wide and is dropped too. With an empty price only the name,
    // the barcode at 67 (20 + 27 + 20) and PRINT follow CLS.
    assertEquals(listOf("BITMAP 19,20,35,27,0", "BARCODE 35,67,\"128\",50,1,0,2,4,\"42\"", "PRINT 1"), narrow.drop(4))
  }

  @Test fun receiptOverBluetoothIsCodePage864TextTableTotalFeedAndCut() {
    BluetoothPrinter.pair("Receipt printer", mac, 0x0680)
    // The second item gives only a name, so its row shows quantity 1 and price 0.
    val items = JavaOnlyArray.of(JavaOnlyMap.of("name", "Latte", "qty", "2", "price", "5.00"), JavaOnlyMap.of("name", "Scone"))
    val settled = Settled().also { module<TSPLPrinterModule>().printReceiptWithBluetooth(mac, "Cafe", "2026-12-25", items, "10.00", it) }
    assertEquals(null, settled.code)
    val job = BluetoothPrinter.received()
    // Each receipt opens with this fixed 14-byte setup sequence.
    assertArrayEquals(byteArrayOf(0x1B, 0x40, 0x1B, 0x74, 22, 0x1B, 0x61, 1, 0x1B, 0x45, 1, 0x1D, 0x21, 0x11), job.copyOf(14))
    // Item rows are 30 columns: the name padded to 16, the quantity in 6 and the price
    // right-aligned in 8.
    assertTrue(job.text().contains("Latte           " + "  2   " + "    5.00\n" + "Scone           " + "  1   " + "       0\n"))
    // Each receipt ends with this fixed 7-byte tail, the feed and cut of the test's name.
    assertArrayEquals(byteArrayOf(0x1B, 0x64, 3, 0x1D, 0x56, 66, 0), job.copyOfRange(job.size - 7, job.size))
  }

  private fun png(width: Int, height: Int): String {
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    // The left half of the image is black and the right half white.
    for (x in 0 until width) for (y in 0 until height) image.setRGB(x, y, if (x < width / 2) 0 else 0xFFFFFF)
    return Base64.getEncoder().encodeToString(ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray())
  }

  @Test fun imagesAreScaledToThePaperAndPrintedAsRasterWithFeedAndCut() {
    val module = module<TSPLPrinterModule>()
    BluetoothPrinter.pair("Receipt printer", mac, 0x0680)
    // A 1200 x 300 image on 80 mm paper is scaled to 600 dots (75 bytes) wide and 150 rows,
    // keeping its aspect ratio. Each copy is a 3-byte prefix, 11 header bytes, 75 * 150 dot bytes
    // and a 7-byte tail.
    assertEquals(null, Settled().also { module.printImageWithBluetooth(mac, png(1200, 300), 2, 80, it) }.code)
    val copy = BluetoothPrinter.received().copyOf(3 + 11 + 75 * 150 + 7)
    // Here 75 is the width in bytes and -106 is 150 rows as a signed byte. The first dot byte, -1,
    // is eight black dots from the left half.
    assertArrayEquals(byteArrayOf(0x1B, 0x61, 1, 0x1B, 0x61, 1, 0x1D, 0x76, 0x30, 0, 75, 0, -106, 0, -1), copy.copyOf(15))
    // The two copies are byte-for-byte identical and sent back to back.
    assertArrayEquals(copy + copy, BluetoothPrinter.received())

    UsbPrinter.attach(usb, 0x2D37, true, "")
    assertEquals(null, Settled().also { module.printImageWithUSBDevice(usb, png(300, 40), 1, 58, it) }.code)
    // A 300 x 40 image on 58 mm is not scaled. Its 300 dots round up to 38 bytes per row, over 40
    // rows.
    assertArrayEquals(byteArrayOf(0x1B, 0x61, 1, 0x1B, 0x61, 1, 0x1D, 0x76, 0x30, 0, 38, 0, 40, 0, -1), UsbPrinter.received().copyOf(15))
    assertEquals(3 + 11 + 38 * 40 + 7, UsbPrinter.received().size)
    // Bytes that do not decode as an image reject with IMAGE_PRINT_ERROR.
    assertEquals("IMAGE_PRINT_ERROR", Settled().also {
      module.printImageWithBluetooth(mac, Base64.getEncoder().encodeToString("no image".toByteArray()), 1, 80, it) }.code)
  }
}
