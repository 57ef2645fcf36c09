/*
 * Exposes printing to React Native JavaScript. It lists attached USB devices and paired Bluetooth
 * devices, sends TSPL label jobs through TSPLPrinter, and sends receipts and images through
 * POSPrinter. A label job finds its device by name or MAC address and opens a connection.
 * drawBarcodeLabel then turns the text into bitmaps with fitTextSize, createArabicBitmap and
 * priceBitmap, and places them around a barcode before print(copies) sends it. The only state kept
 * between calls is selectedDevice. selectDevice writes it and printText reads it, so printText
 * needs a successful selectDevice call first. Every other print method looks its device up again
 * on each call.
 */
package com.telvovex

import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.util.Base64
import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray

import net.posprinter.POSPrinter
import net.posprinter.TSPLPrinter
import net.posprinter.model.PTable

class TSPLPrinterModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    /**
     * Set only by selectDevice and read only by printText. It is stored as soon as the device is
     * found, even if the permission request that follows throws. It stays set until another
     * selectDevice call replaces it.
     */
    private var selectedDevice: UsbDevice? = null

    /**
     * JavaScript reaches this module under this name, so renaming it breaks every caller on the JS
     * side.
     */
    override fun getName(): String {
        return "TSPLPrinter"
    }

    /**
     * Resolves with one map per attached USB device, holding deviceName, vendorId, productId and a
     * coarse deviceType string. The deviceName value is the key that selectDevice,
     * printBarcodeWithUSBDevice and printImageWithUSBDevice later match exactly.
     */
    @ReactMethod
    fun listUsbDevices(promise: Promise) {
        try {
            val usbManager =
                context.getSystemService(Context.USB_SERVICE) as UsbManager

            val deviceList = usbManager.deviceList

            val usbDevicesArray = Arguments.createArray()

            for (device in deviceList.values) {
                val usbDeviceInfo = Arguments.createMap()

                usbDeviceInfo.putString("deviceName", device.deviceName)
                usbDeviceInfo.putInt("vendorId", device.vendorId)
                usbDeviceInfo.putInt("productId", device.productId)

                // Any device class not named in the when below keeps "unknown".
                var deviceType = "unknown"
                val deviceClass = device.deviceClass

                when (deviceClass) {
                    UsbConstants.USB_CLASS_HID -> deviceType = "hid"
                    UsbConstants.USB_CLASS_PRINTER -> deviceType = "printer"
                    UsbConstants.USB_CLASS_MASS_STORAGE -> deviceType = "mass_storage"
                    UsbConstants.USB_CLASS_COMM -> deviceType = "communication"
                    // A per-interface device declares its class on each interface, so only the
                    // first interface is checked. A device with zero interfaces stays
                    // "unknown_interface". One whose first interface is neither printer nor mass
                    // storage becomes "unknown_interface_class".
                    UsbConstants.USB_CLASS_PER_INTERFACE -> {
                        deviceType = "unknown_interface"
                        if (device.interfaceCount > 0) {
                            val iface = device.getInterface(0)
                            when (iface.interfaceClass) {
                                UsbConstants.USB_CLASS_PRINTER -> deviceType = "printer"
                                UsbConstants.USB_CLASS_MASS_STORAGE -> deviceType = "mass_storage"
                                else -> deviceType = "unknown_interface_class"
                            }
                        }
                    }
                }

                usbDeviceInfo.putString("deviceType", deviceType)
                usbDevicesArray.pushMap(usbDeviceInfo)
            }
            promise.resolve(usbDevicesArray)
        } catch (e: Exception) {
            promise.reject("LIST_USB_ERROR", "Failed to list USB devices", e)
        }
    }

    /**
     * Looks the device up by its exact deviceName, stores it in selectedDevice and asks the user
     * for USB permission if it is not yet granted. The promise resolves right after the request is
     * issued, before the user answers the system dialog. A resolved promise therefore does not
     * mean access was granted.
     */
    @ReactMethod
    fun selectDevice(deviceName: String, promise: Promise) {
        try {
            // deviceName is a non-null Kotlin String here, so this check only rejects empty or
            // whitespace-only names.
            if (deviceName.isNullOrBlank()) {
                Log.e("USB", "❌ Device name is empty or blank")
                promise.reject("INVALID_INPUT", "Device name is empty or invalid")
                return
            }

            val usbManager =
                context.getSystemService(Context.USB_SERVICE) as? UsbManager
            if (usbManager == null) {
                Log.e("USB", "❌ UsbManager is null")
                promise.reject("USB_MANAGER_NULL", "UsbManager not available")
                return
            }

            val device = usbManager.deviceList.values.find { it.deviceName == deviceName }
            if (device == null) {
                Log.e("USB", "❌ Device not found: $deviceName")
                promise.reject("DEVICE_NOT_FOUND", "Device not found: $deviceName")
                return
            }

            Log.i("USB", "✅ Device found: ${device.deviceName}")
            // Stored before the permission step, so a later rejection from that step still leaves
            // this device selected.
            selectedDevice = device

            try {
                if (usbManager.hasPermission(device)) {
                    Log.i("USB", "⚠️ Permission already granted for ${device.deviceName}")
                } else {
                    Log.i("USB", "📤 Requesting permission for: ${device.deviceName}")
                    // The intent is limited to this app's package, so only a receiver inside this
                    // app can get the permission result broadcast.
                    val ACTION_USB_PERMISSION = "com.telvovex.USB_PERMISSION"
                    val intent = Intent(ACTION_USB_PERMISSION)
                    intent.setPackage(context.packageName)
                    val permissionIntent = PendingIntent.getBroadcast(
                        context, 0, intent, PendingIntent.FLAG_MUTABLE
                    )
                    usbManager.requestPermission(device, permissionIntent)
                }
            } catch (e: Exception) {
                Log.e("USB", "❌ Error requesting USB permission: ${e.message}", e)
                promise.reject("PERMISSION_REQUEST_FAILED", e.message)
                return
            }

            promise.resolve("✅ selectDevice finished for ${device.deviceName}")
        } catch (e: Exception) {
            Log.e("USB", "❌ selectDevice exception: ${e.message}", e)
            promise.reject("SELECT_DEVICE_ERROR", e.message)
        }
    }

    /**
     * Prints one fixed 60 x 30 mm test label with a single line of text on selectedDevice. It
     * rejects with NO_DEVICE unless selectDevice has stored a device earlier, and with
     * CONNECTION_FAILED if the connection reports it is not connected.
     */
    @ReactMethod
    fun printText(promise: Promise) {
        try {
            val device = selectedDevice
            if (device == null) {
                Log.e("USB", "❌ No USB device selected")
                promise.reject("NO_DEVICE", "No USB device selected")
                return
            }

            val usbManager =
                context.getSystemService(Context.USB_SERVICE) as? UsbManager
            if (usbManager == null) {
                Log.e("USB", "❌ UsbManager not available")
                promise.reject("USB_MANAGER_NULL", "UsbManager not available")
                return
            }

            val connection = UsbConnection(device, usbManager)
            if (!connection.isConnect) {
                Log.e("USB", "❌ Failed to establish connection with USB device")
                promise.reject("CONNECTION_FAILED", "Could not connect to USB device")
                return
            }

            // The chained calls only build the job. Label size, gap, density, direction and origin
            // come first, then cls clears the image buffer, the text is placed, and print(1)
            // outputs one copy.
            val printer = TSPLPrinter(connection)
            Log.i("USB", "🖨️ Sending label to printer...")
            printer
                .sizeMm(60.0, 30.0)
                .gapMm(2.0, 0.0)
                .density(10)
                .direction(0)
                .reference(0, 0)
                .cls()
                .text(10, 10, "1", 2, 2, "acme labels")
                .print(1)

            Log.i("USB", "✅ Print job sent")
            promise.resolve("✅ Print sent successfully")
        } catch (e: Exception) {
            Log.e("USB", "❌ Exception during print: ${e.message}", e)
            promise.reject("PRINT_ERROR", "Print failed", e)
        }
    }

    /**
     * Renders text into a bitmap that is always 280 px wide and exactly fixedHeight px tall.
     * StaticLayout wraps the text to 280 px and centres each line. Any line that falls below
     * fixedHeight is cut off, because the bitmap is never enlarged. With the defaults, 25 px bold
     * text goes into a 280 x 27 strip, which holds about one line.
     */
    fun createArabicBitmap(
        text: String,
        textSize: Float = 25f,
        fixedHeight: Int = 27
    ): Bitmap {
        val width = 280

        val paint = TextPaint().apply {
            this.textSize = textSize
            color = Color.BLACK
            textAlign = Paint.Align.LEFT
            isAntiAlias = true
            typeface = Typeface.create("sans-serif", Typeface.BOLD)
        }

        // The wrap width is the bitmap width, so centring is done within the full 280 px strip.
        val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setLineSpacing(0f, 1f)
            .setIncludePad(false)
            .build()

        val bitmap = Bitmap.createBitmap(width, fixedHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // A white fill is needed because a new ARGB_8888 bitmap starts transparent. The printer
        // calls that read the bitmap would otherwise see no white background.
        canvas.drawColor(Color.WHITE)
        canvas.save()

        canvas.translate(0f, 0f)

        layout.draw(canvas)
        canvas.restore()

        return bitmap
    }

    /**
     * Builds a bitmap just large enough for one line of bold 25 px price text, with about 10 px of
     * margin on each side. Unlike createArabicBitmap, the size follows the text.
     */
    fun priceBitmap(text: String): Bitmap {
        val paint = Paint().apply {
            color = Color.BLACK
            textSize = 25f
            isAntiAlias = true
            textAlign = Paint.Align.RIGHT
            typeface = Typeface.create("sans-serif", Typeface.BOLD)
        }

        val bounds = Rect()
        paint.getTextBounds(text, 0, text.length, bounds)
        // The width uses the advance width and the height uses the ink bounds. For example, an
        // advance of 60 and a bounds height of 18 give an 80 x 38 bitmap.
        val width = paint.measureText(text).toInt() + 20 // padding
        val height = bounds.height()+20

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)

        // With Align.RIGHT, x is where the text ends. Putting that end half the text's width to
        // the right of centre centres the text. For example, width 80 and bounds width 58 give x =
        // 40 + 29 = 69.
        val x = (width / 2f) + (bounds.width() / 2f)
        // bounds.bottom is the descent below the baseline. Subtracting it keeps the lowest ink 10
        // px above the bottom edge. With height 38 and bottom 0, the baseline sits at y = 28.
        val y = height.toFloat() - 10 - bounds.bottom

        canvas.drawText(text, x, y, paint)
        return bitmap
    }

    /**
     * Lists only bonded (paired) devices. It rejects when there is no adapter or Bluetooth is off.
     * The address field is the key that the Bluetooth print methods later match exactly.
     */
    @ReactMethod
    fun listBluetoothDevices(promise: Promise) {
        try {
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
                promise.reject("BLUETOOTH_NOT_AVAILABLE", "Bluetooth not supported or not enabled")
                return
            }

            val devices = bluetoothAdapter.bondedDevices
            val deviceArray: WritableArray = Arguments.createArray()

            for (device in devices) {
                val deviceInfo = Arguments.createMap()
                deviceInfo.putString("name", device.name)
                deviceInfo.putString("address", device.address)

                // Map the Bluetooth class to a rough device type
                val btClass = device.bluetoothClass?.deviceClass

                // Only exact class values are matched, apart from the range, which spans 0x0600 to
                // 0x06FF. Any other value maps to "unknown".
                deviceInfo.putString(
                    "deviceClass",
                    when {
                        btClass in 1536..1791 -> "printer" // Imaging major class
                        btClass == BluetoothClass.Device.PHONE_SMART -> "phone"
                        btClass == BluetoothClass.Device.PHONE_CELLULAR -> "phone"
                        btClass == BluetoothClass.Device.COMPUTER_DESKTOP -> "computer"
                        btClass == BluetoothClass.Device.COMPUTER_LAPTOP -> "computer"
                        btClass == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES -> "audio"
                        btClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE -> "audio"
                        else -> "unknown"
                    }
                )

                deviceArray.pushMap(deviceInfo)
            }

            promise.resolve(deviceArray)
        } catch (e: Exception) {
            promise.reject("BT_LIST_ERROR", e.message)
        }
    }

    /**
     * Lowers the size 1 px at a time from startSize until the bold text fits maxWidth. The result
     * is never below minSize, and minSize itself is returned without being measured, so text that
     * is still too wide at the smallest size is not shrunk further. For example, with start 25 and
     * min 16, text that first fits at 21 returns 21.
     */
    private fun fitTextSize(text: String, maxWidth: Int, startSize: Float, minSize: Float): Float {
        val paint = TextPaint().apply {
            typeface = Typeface.create("sans-serif", Typeface.BOLD)
        }
        var size = startSize
        // The loop stops at minSize, so a startSize at or below minSize is returned unchanged.
        while (size > minSize) {
            paint.textSize = size
            if (paint.measureText(text) <= maxWidth) break
            size -= 1f
        }
        return size
    }
    /**
     * Queues a whole TSPL label on printer without printing it. From the top down, it places an
     * optional business-name header, the product name, a Code 128 barcode, an optional price and
     * an optional footer. The header and name bitmaps are centred horizontally. The caller must
     * call print afterwards.
     */
    private fun drawBarcodeLabel(
        printer: TSPLPrinter,
        content: String,
        textName: String,
        businessName: String,
        labelWidthPx: Int,
        labelHeightPx: Int,
        labelWidthMm: Double,
        labelHeightMm: Double,
        price: String,
        showPrice: Boolean,
        shouldHideBarcodeValue: Boolean,
        footerText: String = ""
    ) {
        // These pixel constants assume the 203 dpi pixel sizes the callers pass in. textMaxWidth
        // matches the fixed 280 px width of createArabicBitmap.
        val padding = 10
        val textMaxWidth = 280
        // The name size fits within the narrower of 280 px and the label width. Its bitmap is
        // still 280 x 27, so a size that needs more height gets clipped.
        val dynamicName = fitTextSize(textName, minOf(textMaxWidth, labelWidthPx), 25f, 16f)
        val nameBitmap = createArabicBitmap(textName, dynamicName, 27)
        val priceBmp = if (showPrice) priceBitmap(price) else null
        // The footer uses smaller text (18 down to 12) in a 22 px strip. Its 28 px reserve below
        // leaves 6 px under the strip.
        val footerBmp = if (footerText.isNotBlank()) createArabicBitmap(
            footerText,
            fitTextSize(footerText, minOf(textMaxWidth, labelWidthPx), 18f, 12f),
            22
        ) else null

        // Space reserved at the bottom of the label for the footer
        val footerHeight = if (footerBmp != null) 28 else 0
        // The top margin is cut from 20 to 12 px when a footer is present, to win back vertical
        // room.
        var yPos = if (footerBmp != null) padding + 2 else padding * 2
        var headerBmp: Bitmap? = null

        if (businessName.isNotBlank()) {
            val dynamicHeader = 18f
            val headerBitmap = createArabicBitmap(businessName, dynamicHeader, 20)
            val headerPaint = TextPaint().apply {
                textSize = dynamicHeader
                typeface = Typeface.create("sans-serif", Typeface.BOLD)
            }

            val headerTextWidth = headerPaint.measureText(businessName)
            // The header bitmap is always 280 px wide. This limit is therefore 280, or the label
            // width if the label is narrower.
            val maxHeaderWidth = minOf(headerBitmap.width, labelWidthPx)

            // Estimates the used height, with 100 px kept for the barcode block. Example for a 40
            // x 30 mm label (239 px tall) with a footer and a hidden value: 12 + 20 + 5 + 27 + 100
            // + 28 = 192, which is at most 239, so the header is kept.
            val totalHeight = yPos + headerBitmap.height +
                    5 + nameBitmap.height +
                    100 + footerHeight +
                    (if (priceBmp != null && !shouldHideBarcodeValue) priceBmp.height + 10 else 0)

            // The header is only printed if it fits on the label
            if (headerTextWidth <= maxHeaderWidth && totalHeight <= labelHeightPx) {
                headerBmp = headerBitmap
            }
        }

        // These settings and cls must run before any bitmap or barcode is placed. cls clears the
        // buffer, which would otherwise erase what was drawn.
        printer
            .sizeMm(labelWidthMm, labelHeightMm)
            .density(10)
            .reference(0, 0)
            .cls()

        if (headerBmp != null) {
            printer.bitmap(
                (labelWidthPx - headerBmp.width) / 2,
                yPos,
                0,
                headerBmp.width,
                headerBmp
            )
            // The 5 px gap here matches the 5 counted in the header-fit estimate above.
            yPos += headerBmp.height + 5
        }

        printer.bitmap(
            (labelWidthPx - nameBitmap.width) / 2,
            yPos,
            0,
            nameBitmap.width,
            nameBitmap
        )
        yPos += nameBitmap.height

        // The barcode starts 20 px below the name at a fixed x of 35, whatever the label width.
        printer.barcode(35, yPos + 20, "128", 50, 1, 0, 2, 4, content)

        // This branch runs only when showPrice is true. With showPrice false, priceBmp is null, so
        // neither branch runs and no strip or price is drawn.
        if (shouldHideBarcodeValue && priceBmp != null) {
            // Cover the human-readable barcode value with a blank strip, then draw the price over it
            val width = labelWidthPx
            val height = 30
            val blankBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
            blankBitmap.eraseColor(Color.WHITE)

            // 75 = 20 px offset + 50 px barcode height + 5 px. The 30 px white strip therefore
            // starts just below the bars.
            yPos += 75

            // The strip is the full label width. Drawing it before the price lets the price bitmap
            // land on a blank area.
            printer.bitmap(0, yPos, 0, width, blankBitmap)

            val priceX = (width - priceBmp.width) / 2
            printer.bitmap(priceX, yPos, 0, priceBmp.width, priceBmp)

        } else if (priceBmp != null) {
            // The price sits on the bottom edge, 10 px above the footer reserve, or 10 px above
            // the label bottom when there is no footer.
            val priceY = labelHeightPx - priceBmp.height - padding - footerHeight
            printer.bitmap(
                (labelWidthPx - priceBmp.width) / 2,
                priceY,
                0,
                priceBmp.width,
                priceBmp
            )
        }

        if (footerBmp != null) {
            // The footer is placed from the label bottom, so it stays in a fixed position whatever
            // was drawn above it.
            val footerY = labelHeightPx - footerHeight
            printer.bitmap(
                (labelWidthPx - footerBmp.width) / 2,
                footerY,
                0,
                footerBmp.width,
                footerBmp
            )
        }
    }

    /**
     * Finds a paired device by exact MAC address, converts the millimetre size to 203 dpi pixels,
     * builds the label with drawBarcodeLabel and prints copies of it. It rejects with
     * BT_DEVICE_NOT_FOUND if there is no adapter or no paired device has that address.
     */
    @ReactMethod
    fun printBarcodeWithBluetoothMac(
        macAddress: String,
        content: String,
        textName: String,
        copies: Int,
        labelWidthMm: Double,
        labelHeightMm: Double,
        price: String,
        showPrice: Boolean,
        shouldHideBarcodeValue: Boolean,
        businessName: String,
        footerText: String,
        promise: Promise
    ) {
        try {
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            val device = bluetoothAdapter?.bondedDevices?.find { it.address == macAddress }
                ?: run {
                    promise.reject("BT_DEVICE_NOT_FOUND", "Bluetooth device not found")
                    return
                }

            val connection = BluetoothConnection(device)
            val printer = TSPLPrinter(connection)

            val dpi = 203.0
            // For example, a 40 x 30 mm label becomes 40 x 203 / 25.4 = 319.68, truncated to 319
            // px wide, and 239.76, truncated to 239 px tall.
            val labelWidthPx = (labelWidthMm * dpi / 25.4).toInt()
            val labelHeightPx = (labelHeightMm * dpi / 25.4).toInt()

            drawBarcodeLabel(
                printer,
                content,
                textName,
                businessName,
                labelWidthPx,
                labelHeightPx,
                labelWidthMm,
                labelHeightMm,
                price,
                showPrice,
                shouldHideBarcodeValue,
                footerText
            )

            // Copies are made by the printer from the one queued image, so the label is built only
            // once.
            printer.print(copies)
            promise.resolve("Barcode printed $copies times")

        } catch (e: Exception) {
            promise.reject("BT_PRINT_ERROR", e.message)
        }
    }

    /**
     * Same flow as the Bluetooth version, but the device is looked up by exact USB deviceName. It
     * does not read or change selectedDevice and does not request permission.
     */
    @ReactMethod
    fun printBarcodeWithUSBDevice(
        deviceName: String,
        content: String,
        textName: String,
        copies: Int,
        labelWidthMm: Double,
        labelHeightMm: Double,
        price: String,
        showPrice: Boolean,
        shouldHideBarcodeValue: Boolean,
        businessName: String,
        footerText: String,
        promise: Promise
    ) {
        try {
            val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            val device = usbManager.deviceList.values.find { it.deviceName == deviceName }
                ?: run {
                    promise.reject("DEVICE_NOT_FOUND", "USB device not found")
                    return
                }

            val connection = UsbConnection(device, usbManager)
            val printer = TSPLPrinter(connection)

            val dpi = 203.0
            val labelWidthPx = (labelWidthMm * dpi / 25.4).toInt()
            val labelHeightPx = (labelHeightMm * dpi / 25.4).toInt()

            drawBarcodeLabel(
                printer,
                content,
                textName,
                businessName,
                labelWidthPx,
                labelHeightPx,
                labelWidthMm,
                labelHeightMm,
                price,
                showPrice,
                shouldHideBarcodeValue,
                footerText
            )

            printer.print(copies)
            promise.resolve("Barcode printed $copies times (USB)")

        } catch (e: Exception) {
            promise.reject("USB_PRINT_ERROR", e.message)
        }
    }

    // ========== RECEIPT PRINTING ==========

    fun renderArabicTextBitmap(text: String): Bitmap {
        // Renders wrapped bold right-to-left text in a 250 px wide bitmap. The height grows to fit
        // every line. The alignment is resolved against the forced RTL direction, not against the
        // Paint's textAlign.
        val width = 250 // max width in pixels
        val fontSize = 26f
        val paint = TextPaint().apply {
            textSize = fontSize
            color = Color.BLACK
            textAlign = Paint.Align.RIGHT // RTL
            isAntiAlias = true
            typeface = Typeface.create("sans-serif", Typeface.BOLD)
        }

        val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
            .setAlignment(Layout.Alignment.ALIGN_OPPOSITE)
            .setTextDirection(TextDirectionHeuristics.RTL)
            .setLineSpacing(0f, 1f)
            .setIncludePad(false)
            .build()

        // layout.height already counts every wrapped line, so nothing is clipped, unlike the
        // fixed-height createArabicBitmap.
        val bitmap = Bitmap.createBitmap(width, layout.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        canvas.translate(0f, 0f)
        layout.draw(canvas)

        return bitmap
    }

    /**
     * Prints a receipt on a paired Bluetooth printer: store name, date, a three-column item table,
     * a total line and a closing line, then a feed and a paper cut. Each entry in items is a map
     * with string fields name, qty and price.
     */
    @ReactMethod
    fun printReceiptWithBluetooth(
        macAddress: String,
        storeName: String,
        date: String,
        items: ReadableArray,
        total: String,
        promise: Promise
    ) {
        try {
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            val device = bluetoothAdapter?.bondedDevices?.find { it.address == macAddress }
            if (device == null) {
                promise.reject("BT_DEVICE_NOT_FOUND", "Bluetooth device not found")
                return
            }

            val connection = BluetoothConnection(device)
            val printer = POSPrinter(connection)

            // The printer is initialized first, since initializing resets the code page, then
            // the Arabic code page is selected.
            printer.initializePrinter()
            printer.selectCodePage(22)

            // Header
            printer.printText(storeName, 1, 1, 1)
            printer.printText(date, 1, 0, 0)
            printer.feedLine()

            // Item table
            val headers = arrayOf("المنتج", "العدد", "السعر")
            // The column widths add up to 30 and line up one-to-one with the three headers and
            // three alignments.
            val widths = arrayOf(16, 6, 8)
            val alignments = arrayOf(0, 1, 2)
            val table = PTable(headers, widths, alignments)



            for (i in 0 until items.size()) {
                val item: ReadableMap = items.getMap(i)
                // A null string value falls back to "?", "1" or "0", so one incomplete item does
                // not stop the table.
                val name = item.getString("name") ?: "?"
                val qty = item.getString("qty") ?: "1"
                val price = item.getString("price") ?: "0"

                table.addRow(name, qty, price)
            }

            // The table is written straight to the connection with its own charset name, not
            // through the POSPrinter object used for the text around it.
            table.print(connection, "CP864")
            // Total
            printer.feedLine()
            printer.printText("المجموع: $total", 2, 1, 1)
            printer.feedLine()
            printer.printText("شكراً لزيارتكم!", 1, 1, 1)
            // Three fed lines move the last printed line past the cutter before cutPaper.
            printer.feedLine(3)
            printer.cutPaper()

            promise.resolve("✅ Table printed successfully via Bluetooth")
        } catch (e: Exception) {
            Log.e("BT_PRINT_ERROR", e.toString())
            promise.reject("BT_RECEIPT_ERROR", e.message)
        }
    }
    /**
     * Decodes a base64 image and prints it copies times on a paired Bluetooth printer. Each copy
     * is centred, followed by a three-line feed and a cut. Images wider than the paper's pixel
     * width are scaled down to fit it. If copies is zero or less, nothing prints, but the promise
     * still resolves.
     */
    @ReactMethod
    fun printImageWithBluetooth(
        macAddress: String,
        base64Image: String,
        copies: Int = 1,
        paperWidth: Int = 80,
        promise: Promise
    ) {
        try {
            Log.d("PRINTER_DEBUG", "Bluetooth printing $copies copies")

            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            val device = bluetoothAdapter?.bondedDevices?.find { it.address == macAddress }
            if (device == null) {
                promise.reject("BT_DEVICE_NOT_FOUND", "Bluetooth device not found")
                return
            }

            // Decoded once outside the loop. The bitmap itself is decoded again for each copy,
            // because each copy's bitmaps are recycled at the end of that copy.
            val imageBytes = Base64.decode(base64Image, Base64.DEFAULT)

            val connection = BluetoothConnection(device)
            val printer = POSPrinter(connection)

            repeat(copies) {
                var originalBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)

                // A paperWidth of 58 gives 384 px. Every other value, including 80, gives 600 px.
                val targetWidth = when (paperWidth) {
                    58 -> 384
                    else -> 600
                }

                // Only shrinks, keeping the aspect ratio. For example, 1200 x 900 on 80 mm paper
                // becomes 600 x 450, while a 500 px wide image is printed as is. If the bytes do
                // not decode, reading width throws and the catch rejects the promise.
                val finalBitmap = if (originalBitmap.width > targetWidth) {
                    Bitmap.createScaledBitmap(
                        originalBitmap,
                        targetWidth,
                        (targetWidth * (originalBitmap.height.toDouble() / originalBitmap.width)).toInt(),
                        true
                    )
                } else originalBitmap

                printer.setAlignment(1)
                printer.printBitmap(
                    finalBitmap,
                    1,
                    targetWidth
                )
                printer.feedLine(3)
                printer.cutPaper()

                // When no scaling happened, both names point to the same bitmap. The check keeps
                // that bitmap from being recycled twice.
                if (finalBitmap != originalBitmap) originalBitmap.recycle()
                finalBitmap.recycle()
            }

            promise.resolve("✅ $copies copy/copies printed successfully (Bluetooth)")
        } catch (e: Exception) {
            Log.e("PRINT_IMAGE_ERROR", e.toString())
            promise.reject("IMAGE_PRINT_ERROR", e.message)
        }
    }


    /**
     * USB twin of printImageWithBluetooth. It looks the device up by exact deviceName, independent
     * of selectedDevice, and applies the same width rule, scaling and per-copy recycling.
     */
    @ReactMethod
    fun printImageWithUSBDevice(
        deviceName: String,
        base64Image: String,
        copies: Int = 1,
        paperWidth: Int = 80,
        promise: Promise
    ) {
        try {
            Log.d("PRINTER_DEBUG", "Printing $copies copies")

            // Unlike selectDevice and printText, this uses a hard cast, so a missing UsbManager
            // reaches the catch block as an exception rather than a USB_MANAGER_NULL rejection.
            val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            val device = usbManager.deviceList.values.find { it.deviceName == deviceName }
            if (device == null) {
                promise.reject("DEVICE_NOT_FOUND", "USB device not found")
                return
            }

            val connection = UsbConnection(device, usbManager)
            val printer = POSPrinter(connection)
            val imageBytes = Base64.decode(base64Image, Base64.DEFAULT)

            repeat(copies) {
                var originalBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)

                val targetWidth = when (paperWidth) {
                    58 -> 384
                    else -> 600
                }

                val finalBitmap = if (originalBitmap.width > targetWidth) {
                    Bitmap.createScaledBitmap(
                        originalBitmap,
                        targetWidth,
                        (targetWidth * (originalBitmap.height.toDouble() / originalBitmap.width)).toInt(),
                        true
                    )
                } else {
                    originalBitmap
                }

                printer.setAlignment(1)
                printer.printBitmap(
                    finalBitmap,
                    1,
                    targetWidth
                )

                printer.feedLine(3)
                printer.cutPaper()

                if (finalBitmap != originalBitmap) originalBitmap.recycle()
                finalBitmap.recycle()
            }

            promise.resolve("✅ $copies copy/copies printed successfully (USB)")
        } catch (e: Exception) {
            Log.e("USB_IMAGE_ERROR", e.toString())
            promise.reject("USB_IMAGE_ERROR", e.message)
        }
    }

    /**
     * React Native's NativeEventEmitter calls addListener and removeListeners on a native module.
     * This module keeps no listener state, so both methods are left empty.
     */
    @ReactMethod
    fun addListener(eventName: String) {
        // No-op
    }

    /**
     * The count is ignored because no listeners are tracked.
     */
    @ReactMethod
    fun removeListeners(count: Int) {
        // No-op
    }
}
