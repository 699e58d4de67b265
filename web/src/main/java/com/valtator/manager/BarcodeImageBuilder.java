/*
 * Renders one barcode or 2D symbol as PNG bytes and returns it in one of four forms: Base64 text,
 * a file path on disk, a URL, or an absolutely positioned HTML img tag. render Base64-decodes a
 * serialized BarcodeObject, limits the classes the stream may resolve through isConfigClass, and
 * switches on its kindOfBarcode to one generator method. Every generator except the QR one fills a
 * barcode4j bean from configuration strings, where "<Default>" keeps the bean's own value. It then
 * steps the module width in 0.01 mm increments until the symbol fits the requested box and draws
 * it onto a BitmapCanvasProvider. The QR generator uses ZXing instead. Each generator stores the
 * displayed pixel size in the public width and height fields, which render later writes into the
 * img tag.
 */
package com.valtator.manager;

import ai.com.google.zxing.BarcodeFormat;
import ai.com.google.zxing.WriterException;
import ai.com.google.zxing.client.j2se.MatrixToImageWriter;
import ai.com.google.zxing.common.BitMatrix;
import ai.com.google.zxing.qrcode.QRCodeWriter;
import ai.org.krysalis.barcode4j.ChecksumMode;
import ai.org.krysalis.barcode4j.HumanReadablePlacement;
import ai.org.krysalis.barcode4j.impl.codabar.CodabarBean;
import ai.org.krysalis.barcode4j.impl.code128.Code128Bean;
import ai.org.krysalis.barcode4j.impl.code128.EAN128Bean;
import ai.org.krysalis.barcode4j.impl.code39.Code39Bean;
import ai.org.krysalis.barcode4j.impl.datamatrix.DataMatrixBean;
import ai.org.krysalis.barcode4j.impl.datamatrix.SymbolShapeHint;
import ai.org.krysalis.barcode4j.impl.int2of5.Interleaved2Of5Bean;
import ai.org.krysalis.barcode4j.impl.pdf417.PDF417Bean;
import ai.org.krysalis.barcode4j.impl.postnet.POSTNETBean;
import ai.org.krysalis.barcode4j.impl.upcean.EAN13Bean;
import ai.org.krysalis.barcode4j.impl.upcean.EAN8Bean;
import ai.org.krysalis.barcode4j.impl.upcean.UPCABean;
import ai.org.krysalis.barcode4j.impl.upcean.UPCEBean;
import ai.org.krysalis.barcode4j.output.bitmap.BitmapCanvasProvider;
import ai.org.krysalis.barcode4j.tools.UnitConv;

import com.valtator.barcode.BarcodeObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * Holds the box, data and configuration for one render call; config, width and height are written
 * during render, so after a call they describe the most recently rendered image.
 */
public final class BarcodeImageBuilder
{
  /**
   * Taken from the request object in the constructor; logError is its only user.
   */
  private Logger             logger;

  /**
   * Resolution handed to every BitmapCanvasProvider, so it sets the pixel density of the PNG. The
   * reported width and height use a fixed 96 instead, so the img tag size does not follow this
   * value.
   */
  private int             dpi;

  /**
   * Horizontal offset written into the img style in points; no generator reads it.
   */
  private int                      left;

  /**
   * Vertical offset written into the img style in points; no generator reads it.
   */
  private int                      top;

  /**
   * Target box width in points; generators convert it with UnitConv.pt2mm, and for "Left" or
   * "Right" orientation it becomes the bar height instead of the symbol width.
   */
  private int              requestedWidth;

  /**
   * Target box height in points; swapped with requestedWidth for "Left" and "Right" orientation,
   * and scaled by 1.45 to give the QR pixel size when no qrcodeSize is configured.
   */
  private int              requestedHeight;

  /**
   * Text to encode. EAN-8 and UPC-E draw only its first seven characters, and the QR path
   * re-encodes its bytes before use.
   */
  private String                 barcodeData;

  /**
   * Base64 text of a serialized BarcodeObject; render strips "\n" characters before decoding it.
   */
  private String                 serializedConfig;

  /**
   * Assigned in render before the switch; every generator reads its string fields, so no generator
   * may run before render has deserialized it.
   */
  private BarcodeObject          config;

  /**
   * Displayed image width in pixels, 0 until a generator succeeds. It is computed at 96 dpi for
   * barcode4j symbols and taken from the matrix width for QR codes.
   */
  public int                     width              = 0;

  /**
   * Displayed image height in pixels, set alongside width and swapped with it for rotated symbols.
   */
  public int                     height             = 0;

  /**
   * Only stores the arguments and reads the logger and barcodeDpi from ireqres; decoding and
   * drawing happen in render.
   */
  public  BarcodeImageBuilder( int left, int top, int width, int height, String barcodeData, String serializedConfig, AIreqres ireqres )
  {
    this.left = left;
    this.top = top;
    this.requestedWidth = width;
    this.requestedHeight = height;
    this.barcodeData = barcodeData;
    this.serializedConfig = serializedConfig;
    this.logger = ireqres.getLogger();
    dpi = ireqres.barcodeDpi;
  }
  
  
  /**
   * Accepts "BASE64_STREAM", "PATH" or "ContextUrl" as strReturnType, compared case-sensitively;
   * any other value yields the img tag. Returns null when the configuration stream is corrupt, and
   * throws a wrapping Exception for other decode, deserialization, generation or file failures.
   */
  public final String render( String strReturnType ) throws Exception
  {
    byte[] generatedImage = null;
    ByteArrayInputStream bytein = null;

    StringBuffer sb = new StringBuffer();

    
    try
    {
      // Only "\n" is removed, so line-wrapped Base64 decodes as one run; "\r" characters are left
      // in place.
      byte [] decodedBytes = com.valtator.manager.Base64.decode(serializedConfig.replaceAll("\n", "").getBytes());
      bytein = new ByteArrayInputStream(decodedBytes);
    }
    catch ( Exception e )
    {
      // Decode failures are logged with their tag and wrapped, so callers see a plain Exception
      // carrying the original cause.
      logError( "#1025 " + e );
      throw new Exception( e );
    }

    ObjectInputStream oin;
    try
    {
      // Overriding resolveClass means every class descriptor met in the stream, including field
      // types and array types, is checked by isConfigClass before loading. A rejected name raises
      // InvalidClassException, which lands in the e1 handler below and is rethrown.
      oin = new ObjectInputStream(bytein)
      {
        @Override
        protected Class<?> resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException
        {
          if (!isConfigClass(desc.getName()))
            throw new InvalidClassException(desc.getName(), "unexpected class in barcode configuration");
          return super.resolveClass(desc);
        }
      };
      // A permitted object of another type fails this cast with ClassCastException, which the e1
      // handler also logs and wraps.
      config = (BarcodeObject) oin.readObject();
    }
    catch ( StreamCorruptedException e )
    {
      // A stream without a valid serialization header fails here. It is logged and render returns
      // null instead of throwing, so callers must check for null.
      logError( "#1127 " + e );
      return null;
    }
    catch ( Exception e1 )
    {
      logError( "#1030 " + e1 );
      throw new Exception( e1 );
    }

    // Maps kinds 0 to 12 to generators: 0 Codabar, 1 Code 128, 2 Code 39, 3 Interleaved 2 of 5, 4
    // POSTNET, 5 EAN-128, 6 EAN-13, 7 EAN-8, 8 UPC-A, 9 UPC-E, 10 PDF417, 11 Data Matrix, 12 QR.
    // An unlisted kind leaves generatedImage null and width and height at 0.
    switch ( config.kindOfBarcode )
    {
      case 0:
      {
        generatedImage = generateCodabar();
        break;
      }
      case 10:
      {
        generatedImage = generatePdf417();
        break;
      }
      case 2:
      {
        generatedImage = generateCode39();
        break;
      }
      case 1:
      {
        generatedImage = generateCode128();
        break;
      }
      case 4:
      {
        generatedImage = generatePostnet();
        break;
      }
      case 6:
      {
        generatedImage = generateEan13();
        break;
      }
      case 7:
      {
        generatedImage = generateEan8();
        break;
      }
      case 5:
      {
        generatedImage = generateEan128();
        break;
      }
      case 3:
      {
        generatedImage = generateInterleaved2Of5();
        break;
      }
      case 12:
      {
        generatedImage = generateQrCode();
        break;
      }
      case 11:
      {
        generatedImage = generateDataMatrix();
        break;
      }
      case 8:
      {
        generatedImage = generateUpca();
        break;
      }
      case 9:
      {
        generatedImage = generateUpce();
        break;
      }
    }
    
    
    //create Image Path
    Random rnd = new Random();
    // nextInt can be negative, so the name can read "AIBarcode-" followed by digits. The timestamp
    // pattern uses "hh", a 12-hour clock, followed by milliseconds.
    int rand = rnd.nextInt();
    String name = "AIBarcode" + String.format("%d",rand) + "-" + new SimpleDateFormat("yyMMddhhmmssSSS").format(Calendar.getInstance().getTime()) + ".png";
    // The name is appended directly to the image directory string from aiURL, with no separator
    // inserted.
    String imagePath = AIScriptManager.aiURL.getImagePath() + name;
    // The URL carries the path only in the form returned by AICipherAES128.encrypt; the plain
    // imagePath is what is written to disk and returned for "PATH".
    String fullVirtualPath = AICipherAES128.encrypt(imagePath);
    
    //URL that serves the image by its encrypted path
    StringBuffer sbu = new StringBuffer();
    sbu.append(AIScriptManager.aiURL.getFlashCallTag());
    // Picks the query separator from the call tag: a tag already holding "?" gets "&nameTag=",
    // otherwise "?nameTag=" starts the query; for example "serve?a=1" becomes
    // "serve?a=1&nameTag=…".
    if( AIScriptManager.aiURL.getFlashCallTag().indexOf("?") != -1 )
      sbu.append("&nameTag=");
    else
      sbu.append("?nameTag=");
    sbu.append(fullVirtualPath);

    // This branch returns before the file block, so for "BASE64_STREAM" no file is written and
    // only the encoded bytes, read as UTF-8 text, go back.
    if (strReturnType.equals("BASE64_STREAM"))
    {
      byte[] encr;
      encr = com.valtator.manager.Base64.encode(generatedImage);
      return new String(encr, "UTF-8");

    }
    // Skipped when no generator ran, so an unlisted kind writes nothing but still returns a path,
    // URL or tag.
    if (generatedImage != null)
    {
      FileOutputStream f = null;
      try
      {
          // Failure to open the path, for example a missing directory, is logged and wrapped
          // before anything is written.
          f = new FileOutputStream(imagePath);
      }
      catch (FileNotFoundException e)
      {
        logError( "#1035 " + e );
        throw new Exception( e );
      }

      try
      {
        // On a write error the stream is closed first and the write exception is the one rethrown;
        // a close error in that case is only logged.
        f.write(generatedImage);
      }
      catch (IOException e)
      {
        logError( "#1040 " + e );
        try
        {
          f.close();
        }
        catch (IOException e2)
        {
          logError( "#1045 " + e2 );
        }
        throw new Exception( e );
      }
      try
      {
        // A close failure after a successful write is treated as fatal, since buffered bytes may
        // not have reached the file.
        f.close();
      }
      catch (IOException e)
      {
        logError( "#1045 " + e );
        throw new Exception( e );
      }
    }
    // "PATH" returns the plain file path; "ContextUrl" returns the encrypted-name URL built above.
    if (strReturnType.equals("PATH"))
      return imagePath;
    else if (strReturnType.equals("ContextUrl"))
      return sbu.toString();
    else
    {
      // Position uses points and size uses pixels. With left 10, top 20, width 192 and height 76
      // the style becomes
      // "position:absolute;left:10pt;top:20pt;width:192px;height:76px;z-index:30".
      sb.append( "<img src=\"" );
      sb.append( sbu.toString() );
      sb.append( "\"" );
      sb.append( " alt=\" \" style=\"position:absolute;left:" );
      sb.append( left );
      sb.append( "pt;top:" );
      sb.append( top );
      sb.append( "pt;" );
      sb.append( "width:" );
      sb.append( width );
      sb.append( "px;height:" );
      sb.append( height );
      sb.append( "px;z-index:30" );
      sb.append( "\" />\r\n" );
    }
    return sb.toString();
  }
  
  
  /**
   * Builds a Codabar bean from the configuration and fits its width to the target box. It draws
   * onto a PNG canvas, records the displayed size and returns the encoded PNG bytes.
   */
  private byte[] generateCodabar() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try
    {
      BitmapCanvasProvider canvas;
      // "Left" maps to 90, "Right" to -90 and "Upside Down" to 180; "<Default>" and any other text
      // leave 0. The canvas applies this rotation when drawing.
      int orientation = 0;
      
      if (!config.orientation.equals("<Default>"))
      {
        if (config.orientation.equals("Left"))
          orientation = 90;
        else if (config.orientation.equals("Right"))
          orientation = -90;
        else if (config.orientation.equals("Upside Down"))
          orientation = 180;
      }
      // The canvas writes into out at the instance dpi with antialiasing off, and nothing reaches
      // out until finish is called.
      canvas = new BitmapCanvasProvider( out, "image/x-png", dpi, 12, false, orientation );

      CodabarBean codabar_bean = new CodabarBean();

      // Each numeric configuration string is parsed only when it is not "<Default>". A value that
      // does not parse throws NumberFormatException, which the catch at the end logs and wraps.
      if (!config.barheight.equals("<Default>"))
        codabar_bean.setBarHeight(Double.parseDouble(config.barheight));
      if (!config.checksumMode.equals("<Default>"))
      {
        if (config.checksumMode.equals("CP_AUTO"))
          codabar_bean.setChecksumMode(ChecksumMode.CP_AUTO );
        else if (config.checksumMode.equals("CP_ADD"))
          codabar_bean.setChecksumMode(ChecksumMode.CP_ADD );
        else if (config.checksumMode.equals("CP_CHECK"))
          codabar_bean.setChecksumMode(ChecksumMode.CP_CHECK );
        else if (config.checksumMode.equals("CP_IGNORE"))
          codabar_bean.setChecksumMode(ChecksumMode.CP_IGNORE );
      }

      if (!config.fontName.equals("<Default>"))
        codabar_bean.setFontName(config.fontName);
      if (!config.fontSize.equals("<Default>"))
        codabar_bean.setFontSize(UnitConv.pt2mm(Double.parseDouble(config.fontSize)));

      // A configured height is set here but overwritten below by the requested box, so it has no
      // effect on the final symbol.
      if (!config.height.equals("<Default>"))
        codabar_bean.setHeight(Double.parseDouble(config.height));
      if (!config.moduleWidth.equals("<Default>"))
        codabar_bean.setModuleWidth(Double.parseDouble(config.moduleWidth));

      if (!config.textPosition.equals("<Default>"))
      {
        if (config.textPosition.equals("Bottom"))
          codabar_bean.setMsgPosition(HumanReadablePlacement.HRP_BOTTOM);
        else if (config.textPosition.equals("Top"))
          codabar_bean.setMsgPosition(HumanReadablePlacement.HRP_TOP);
        else if (config.textPosition.equals("None"))
          codabar_bean.setMsgPosition(HumanReadablePlacement.HRP_NONE);
      }

      if (!config.pattern.equals("<Default>"))
        codabar_bean.setPattern(config.pattern);

      if (!config.quietZone.equals("<Default>"))
        codabar_bean.setQuietZone(Double.parseDouble(config.quietZone));

      if (!config.verticalquietzone.equals("<Default>"))
        codabar_bean.setVerticalQuietZone(Double.parseDouble(config.verticalquietzone));

      if (!config.wideFactor.equals("<Default>"))
        codabar_bean.setWideFactor(Double.parseDouble(config.wideFactor));

      // The quiet zone is switched on but given zero width just after, so getWidthPlusQuiet in the
      // fitting loop measures the bars alone.
      codabar_bean.doQuietZone( true );
      // A symbol turned 90° has its bars along the box width. A 40 × 144 pt box rotated "Left"
      // gets bars 144 pt, about 50.8 mm, long.
      if ((config.orientation.equals("Left")) || (config.orientation.equals("Right")))
        codabar_bean.setHeight(UnitConv.pt2mm(this.requestedWidth));
      else
        codabar_bean.setHeight(UnitConv.pt2mm(this.requestedHeight));
      codabar_bean.setQuietZone(0.0);   
  
      double width = 0.0d;
      // The starting width comes from getWidth, while the loops below compare getWidthPlusQuiet;
      // with the quiet zone at zero the two agree.
      width = codabar_bean.calcDimensions(this.barcodeData).getWidth();
  
      double pdfwidth = 0.0d;
      // The target is the box side the bars run across, converted to millimetres: 144 pt is 50.8
      // mm.
      if ((config.orientation.equals("Left")) || (config.orientation.equals("Right")))
        pdfwidth = UnitConv.pt2mm(this.requestedHeight);
      else
        pdfwidth = UnitConv.pt2mm( this.requestedWidth );
      
      // Grows the module width by 0.01 mm until the symbol reaches the target, then steps back
      // once so it ends just under. With, say, 100 modules each step adds about 1 mm, so a 40 mm
      // symbol aimed at 50.8 mm takes about 11 steps, then 10 remain.
      if (pdfwidth > width)
      {
        while (width < pdfwidth)
        {
          codabar_bean.setModuleWidth(codabar_bean.getModuleWidth() + 0.01d);
          width = codabar_bean.calcDimensions(this.barcodeData).getWidthPlusQuiet();
        }
        codabar_bean.setModuleWidth(codabar_bean.getModuleWidth() - 0.01d);
      }
      else if (pdfwidth < width)
      {
        // Shrinks the module width by 0.01 mm until the symbol is no wider than the target; since
        // the loop stops at the first fit, no step back follows.
        while (pdfwidth < width)
        {
          codabar_bean.setModuleWidth(codabar_bean.getModuleWidth() - 0.01d);
          width = codabar_bean.calcDimensions(this.barcodeData).getWidthPlusQuiet();
        }
      }
        
      // The canvas records the symbol dimensions while drawing, so getDimensions below is only
      // valid after this call.
      codabar_bean.generateBarcode( canvas, this.barcodeData );
  
      // Canvas dimensions are in unrotated symbol space, so rotated symbols swap them. mm2px at 96
      // dpi turns 50.8 mm into 192 px.
      if ((config.orientation.equals("Left")) || (config.orientation.equals("Right")))
      {
        this.height = UnitConv.mm2px(canvas.getDimensions().getWidthPlusQuiet(), 96);
        this.width = UnitConv.mm2px(canvas.getDimensions().getHeightPlusQuiet(), 96);
      }
      else
      {
        this.width = UnitConv.mm2px(canvas.getDimensions().getWidthPlusQuiet(), 96);
        this.height = UnitConv.mm2px(canvas.getDimensions().getHeightPlusQuiet(), 96);
      }

      // finish encodes the PNG into out; calling toByteArray before it would return an empty
      // array.
      canvas.finish();
    }
    catch ( Exception e )
    {
      // Any failure in this method, including a parse error, is logged with this method's tag and
      // rethrown wrapped.
      logError( "#1050 " + e );
      throw new Exception( e );
    }
    return out.toByteArray();
  }

  /**
   * Fits a Code 128 symbol to the box the same way as the Codabar path. It applies no checksum or
   * wide-factor settings, and it applies the configured module width after setting the bar height
   * from the box.
   */
  private byte[] generateCode128() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try
    {
      BitmapCanvasProvider canvas;
      // Same orientation mapping as the other bean generators; only the three named values rotate.
      int orientation = 0;
      
      if (!config.orientation.equals("<Default>"))
      {
        if (config.orientation.equals("Left"))
          orientation = 90;
        else if (config.orientation.equals("Right"))
          orientation = -90;
        else if (config.orientation.equals("Upside Down"))
          orientation = 180;
      }
      // Canvas at the instance dpi with the chosen rotation; PNG bytes accumulate in out until
      // finish.
      canvas = new BitmapCanvasProvider( out, "image/x-png", dpi, 12, false, orientation );
      Code128Bean code128_bean = new Code128Bean();
      if (!config.barheight.equals("<Default>"))
        code128_bean.setBarHeight(Double.parseDouble(config.barheight));

      if (!config.fontName.equals("<Default>"))
        code128_bean.setFontName(config.fontName);
      if (!config.fontSize.equals("<Default>"))
        code128_bean.setFontSize(UnitConv.pt2mm(Double.parseDouble(config.fontSize)));

      if (!config.textPosition.equals("<Default>"))
      {
        if (config.textPosition.equals("Bottom"))
          code128_bean.setMsgPosition(HumanReadablePlacement.HRP_BOTTOM);
        else if (config.textPosition.equals("Top"))
          code128_bean.setMsgPosition(HumanReadablePlacement.HRP_TOP);
        else if (config.textPosition.equals("None"))
          code128_bean.setMsgPosition(HumanReadablePlacement.HRP_NONE);
      }

      if (!config.pattern.equals("<Default>"))
        code128_bean.setPattern(config.pattern);

      if (!config.quietZone.equals("<Default>"))
        code128_bean.setQuietZone(Double.parseDouble(config.quietZone));

      if (!config.verticalquietzone.equals("<Default>"))
        code128_bean.setVerticalQuietZone(Double.parseDouble(config.verticalquietzone));

      // The quiet zone is zeroed before the height and module width are set, so the configured
      // quietZone above is discarded.
      code128_bean.doQuietZone( true );
      code128_bean.setQuietZone(0.0);   

      // Bar height comes from the box side the bars run along, swapped for "Left" and "Right".
      if ((config.orientation.equals("Left")) || (config.orientation.equals("Right")))
        code128_bean.setHeight(UnitConv.pt2mm(this.requestedWidth));
      else
        code128_bean.setHeight(UnitConv.pt2mm(this.requestedHeight));
  
      // Applied after the height so the fitting loop below starts from the configured module
      // width, or from the bean default for "<Default>".
      if (!config.moduleWidth.equals("<Default>"))
        code128_bean.setModuleWidth(Double.parseDouble(config.moduleWidth));
  
      double width = 0.0d;
      width = code128_bean.calcDimensions(this.barcodeData).getWidth();
  
      double pdfwidth = 0.0d;
      if ((config.orientation.equals("Left")) || (config.orientation.equals("Right")))
        pdfwidth = UnitConv.pt2mm(this.requestedHeight);
      else
        pdfwidth = UnitConv.pt2mm( this.requestedWidth );
      
      // Same grow-then-step-back fit as Codabar: the width ends within one 0.01 mm module step
      // below the target.
      if (pdfwidth > width)
      {
        while (width < pdfwidth)
        {
          code128_bean.setModuleWidth(code128_bean.getModuleWidth() + 0.01d);
          width = code128_bean.calcDimensions(this.barcodeData).getWidthPlusQuiet();
        }
        code128_bean.setModuleWidth(code128_bean.getModuleWidth() - 0.01d);
      }
      else if (pdfwidth < width)
      {
        // Shrinks until the symbol fits inside the target width.
        while (pdfwidth < width)
        {
          code128_bean.setModuleWidth(code128_bean.getModuleWidth() - 0.01d);
          width = code128_bean.calcDimensions(this.barcodeData).getWidthPlusQuiet();
        }
      }
      
      code128_bean.generateBarcode( canvas, this.barcodeData );
      
      // Pixel size at 96 dpi, swapped for sideways orientations, read after drawing and before
      // finish.
      if ((config.orientation.equals("Left")) || (config.orientation.equals("Right")))
      {
        this.height = UnitConv.mm2px(canvas.getDimensions().getWidthPlusQuiet(), 96);
        this.width = UnitConv.mm2px(canvas.getDimensions().getHeightPlusQuiet(), 96);
      }
      else
      {
        this.width = UnitConv.mm2px(canvas.getDimensions().getWidthPlusQuiet(), 96);
        this.height = UnitConv.mm2px(canvas.getDimensions().getHeightPlusQuiet(), 96);
      }
      
      canvas.finish();
    }
    catch ( Exception e )
    {
      logError( "#1055 " + e );
      throw new Exception( e );
    }
    return out.toByteArray();
  }

  /**
   * Fits a Code 39 symbol to the box. It also sets the checksum handling, the intercharacter gap,
   * checksum and start/stop display, and the extended character set from the configuration.
   */
  private byte[] generateCode39() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try
    {
      BitmapCanvasProvider canvas;
      int orientation = 0;
      
      if (!config.orientation.equals("<Default>"))
      {
        if (config.orientation.equals("Left"))
          orientation = 90;
        else if (config.orientation.equals("Right"))
          orientation = -90;
        else if (config.orientation.equals("Upside Down"))
          orientation = 180;
      }
      canvas = new BitmapCanvasProvider( out, "image/x-png", dpi, 12, false, orientation );
      Code39Bean code39_bean = new Code39Bean();

      if (!config.barheight.equals("<Default>"))
        code39_bean.setBarHeight(Double.parseDouble(config.barheight));
      // Unlike the other checksum blocks, this one has no "<Default>" guard: any value other than
      // the three named modes, "<Default>" included, selects CP_IGNORE.
      if (config.checksumMode.equals("CP_AUTO"))
        code39_bean.setChecksumMode(ChecksumMode.CP_AUTO );
      else if (config.checksumMode.equals("CP_ADD"))
        code39_bean.setChecksumMode(ChecksumMode.CP_ADD );
      else if (config.checksumMode.equals("CP_CHECK"))
        code39_bean.setChecksumMode(ChecksumMode.CP_CHECK );
      else
        code39_bean.setChecksumMode(ChecksumMode.CP_IGNORE );

      if (!config.fontName.equals("<Default>"))
        code39_bean.setFontName(config.fontName);
      if (!config.fontSize.equals("<Default>"))
        code39_bean.setFontSize(UnitConv.pt2mm(Double.parseDouble(config.fontSize)));

      if (!config.height.equals("<Default>"))
        code39_bean.setHeight(Double.parseDouble(config.height));
      // The configured module width is also used as the intercharacter gap, so "0.2" gives 0.2 mm
      // bars and 0.2 mm gaps. The fitting loop below changes only the module width, so the gap
      // keeps this value.
      if (!config.moduleWidth.equals("<Default>"))
      {
        code39_bean.setModuleWidth(Double.parseDouble(config.moduleWidth));
        code39_bean.setIntercharGapWidth(Double.parseDouble(config.moduleWidth));
      }

      if (!config.textPosition.equals("<Default>"))
      {
        if (config.textPosition.equals("Bottom"))
          code39_bean.setMsgPosition(HumanReadablePlacement.HRP_BOTTOM);
        else if (config.textPosition.equals("Top"))
          code39_bean.setMsgPosition(HumanReadablePlacement.HRP_TOP);
        else if (config.textPosition.equals("None"))
          code39_bean.setMsgPosition(HumanReadablePlacement.HRP_NONE);
      }

      if (!config.pattern.equals("<Default>"))
        code39_bean.setPattern(config.pattern);

      if (!config.quietZone.equals("<Default>"))
        code39_bean.setQuietZone(Double.parseDouble(config.quietZone));

      if (!config.verticalquietzone.equals("<Default>"))
        code39_bean.setVerticalQuietZone(Double.parseDouble(config.verticalquietzone));

      if (!config.wideFactor.equals("<Default>"))
        code39_bean.setWideFactor(Double.parseDouble(config.wideFactor));

      // Only the exact string "true" turns a flag on; "<Default>", "TRUE" or anything else turns
      // it off.
      if (config.displayChecksum.equals("true"))
        code39_bean.setDisplayChecksum(true);
      else
        code39_bean.setDisplayChecksum(false);

      if (config.displayStartStop.equals("true"))
        code39_bean.setDisplayStartStop(true);
      else
        code39_bean.setDisplayStartStop(false);

      // The extended character set is enabled only for the exact string "true".
      if (config.CharSetEnable.equals("true"))
        code39_bean.setExtendedCharSetEnabled(true);
      else
        code39_bean.setExtendedCharSetEnabled(false);

      // The quiet zone is enabled here and zeroed after the height is set, so fitting measures the
      // bars alone.
      code39_bean.doQuietZone( true );
      if ((config.orientation.equals("Left")) || (config.orientation.equals("Right")))
        code39_bean.setHeight(UnitConv.pt2mm(this.requestedWidth));
      else
        code39_bean.setHeight(UnitConv.pt2mm(this.requestedHeight));
      code39_bean.setQuietZone(0.0);    
  
      double width = 0.0d;
      width = code39_bean.calcDimensions(this.barcodeData).getWidth();
  
      double pdfwidth = 0.0d;
      if ((config.orientation.equals("Left")) || (config.orientation.equals("Right")))
        pdfwidth = UnitConv.pt2mm(this.requestedHeight);
      else
        pdfwidth = UnitConv.pt2mm( this.requestedWidth );
      // Grow-then-step-back fit, as for Codabar.
      if (pdfwidth > width)
      {
        while (width < pdfwidth)
        {
          code39_bean.setModuleWidth(code39_bean.getModuleWidth() + 0.01d);
          width = code39_bean.calcDimensions(this.barcodeData).getWidthPlusQuiet();
        }
        code39_bean.setModuleWidth(code39_bean.getModuleWidth() - 0.01d);
      }
      else if (pdfwidth < width)
      {
        // Shrinks the module width until the symbol fits.
        while (pdfwidth < width)
        {
          code39_bean.setModuleWidth(code39_bean.getModuleWidth() - 0.01d);
          width = code39_bean.calcDimensions(this.barcodeData).getWidthPlusQuiet();
        }
      }
      
      // Encodes the full barcodeData. CP_CHECK or other bean rules may reject it, and that
      // exception is logged and wrapped below.
      code39_bean.generateBarcode( canvas, this.barcodeData );

      if ((config.orientation.equals("Left")) || (config.orientation.equals("Right")))
      {
        this.height = UnitConv.mm2px(canvas.getDimensions().getWidthPlusQuiet(), 96);
        this.width = UnitConv.mm2px(canvas.getDimensions().getHeightPlusQuiet(), 96);
      }
      else
      {
        this.width = UnitConv.mm2px(canvas.getDimensions().getWidthPlusQuiet(), 96);
        this.height = UnitConv.mm2px(canvas.getDimensions().getHeightPlusQuiet(), 96);
      }
      
      canvas.finish();
    }
    catch ( Exception e )
    {
      logError( "#1060 " + e );
      throw new Exception( e );
    }
    return out.toByteArray();
  }

  
  /**
   * Fits a Data Matrix symbol to the box. It forces a square or rectangular shape and disables the
   * quiet zone, and for square symbols it takes the target from the height side.
   */
  private byte[] generateDataMatrix() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try
    {
      BitmapCanvasProvider canvas;
      int orientation = 0;
      
      if (!config.orientation.equals("<Default>"))
      {
        if (config.orientation.equals("Left"))
          orientation = 90;
        else if (config.orientation.equals("Right"))
          orientation = -90;
        else if (config.orientation.equals("Upside Down"))
          orientation = 180;
      }
      canvas = new BitmapCanvasProvider( out, "image/x-png", dpi, 12, false, orientation );
  
      DataMatrixBean data_matrix_bean = new DataMatrixBean();

      if (!config.barheight.equals("<Default>"))
        data_matrix_bean.setBarHeight(Double.parseDouble(config.barheight));

      if (!config.fontName.equals("<Default>"))
        data_matrix_bean.setFontName(config.fontName);
      if (!config.fontSize.equals("<Default>"))
        data_matrix_bean.setFontSize(UnitConv.pt2mm(Double.parseDouble(config.fontSize)));

      if (!config.height.equals("<Default>"))
        data_matrix_bean.setHeight(Double.parseDouble(config.height));
      if (!config.moduleWidth.equals("<Default>"))
        data_matrix_bean.setModuleWidth(Double.parseDouble(config.moduleWidth));

      if (!config.textPosition.equals("<Default>"))
      {
        if (config.textPosition.equals("Bottom"))
          data_matrix_bean.setMsgPosition(HumanReadablePlacement.HRP_BOTTOM);
        else if (config.textPosition.equals("Top"))
          data_matrix_bean.setMsgPosition(HumanReadablePlacement.HRP_TOP);
        else if (config.textPosition.equals("None"))
          data_matrix_bean.setMsgPosition(HumanReadablePlacement.HRP_NONE);
      }

      if (!config.pattern.equals("<Default>"))
        data_matrix_bean.setPattern(config.pattern);

      if (!config.quietZone.equals("<Default>"))
        data_matrix_bean.setQuietZone(Double.parseDouble(config.quietZone));

      if (!config.verticalquietzone.equals("<Default>"))
        data_matrix_bean.setVerticalQuietZone(Double.parseDouble(config.verticalquietzone));
      // Only "Rectangular" forces a rectangle; "<Default>" and every other value force a square.
      if (!config.shape.equals("<Default>"))
      {
        if (config.shape.equals("Rectangular"))
          data_matrix_bean.setShape(SymbolShapeHint.FORCE_RECTANGLE);
        else
          data_matrix_bean.setShape(SymbolShapeHint.FORCE_SQUARE);
      }
      else
      {
        data_matrix_bean.setShape(SymbolShapeHint.FORCE_SQUARE);
      }
      // The quiet zone is turned off here, unlike the linear codes, so the zero width set below
      // does not matter for measurement.
      data_matrix_bean.doQuietZone( false );
      // The height follows the box side along the bars, swapped for "Left" and "Right", as in the
      // other generators.
      if ((config.orientation.equals("Left")) || (config.orientation.equals("Right")))
        data_matrix_bean.setHeight(UnitConv.pt2mm(this.requestedWidth));
      else
        data_matrix_bean.setHeight(UnitConv.pt2mm(this.requestedHeight));
      data_matrix_bean.setQuietZone(0.0);    
  
      double width = 0.0d;
      width = data_matrix_bean.calcDimensions(this.barcodeData).getWidth();
  
      double pdfwidth = 0.0d;
      // A square symbol is fitted to the same side used for the height. In a 144 × 72 pt unrotated
      // box the target is 72 pt, about 25.4 mm, so the square fits the short side. Rectangles use
      // the width side instead.
      if ((config.orientation.equals("Left")) || (config.orientation.equals("Right")))
      {
        if (data_matrix_bean.getShape() == SymbolShapeHint.FORCE_SQUARE)
          pdfwidth = UnitConv.pt2mm(this.requestedWidth);
        else
          pdfwidth = UnitConv.pt2mm(this.requestedHeight);
      }
      else
      {
        if (data_matrix_bean.getShape() == SymbolShapeHint.FORCE_SQUARE)
          pdfwidth = UnitConv.pt2mm(this.requestedHeight);
        else
          pdfwidth = UnitConv.pt2mm( this.requestedWidth );
      }
    
      // Same grow-then-step-back module width fit; for Data Matrix the module width sets the cell
      // size, so the whole symbol scales.
      if (pdfwidth > width)
      {
        while (width < pdfwidth)
        {
          data_matrix_bean.setModuleWidth(data_matrix_bean.getModuleWidth() + 0.01d);
          width = data_matrix_bean.calcDimensions(this.barcodeData).getWidthPlusQuiet();
        }
        data_matrix_bean.setModuleWidth(data_matrix_bean.getModuleWidth() - 0.01d);
      }
      else if (pdfwidth < width)
      {
        // Shrinks the cell size until the symbol fits.
        while (pdfwidth < width)
        {
          data_matrix_bean.setModuleWidth(data_matrix_bean.getModuleWidth() - 0.01d);
          width = data_matrix_bean.calcDimensions(this.barcodeData).getWidthPlusQuiet();
        }
      }
      
      // The canvas learns the symbol size while drawing, which the size computation below reads.
      data_matrix_bean.generateBarcode( canvas, this.barcodeData );

      
      // Pixel size at 96 dpi, swapped for sideways orientations.
      if ((config.orientation.equals("Left")) || (config.orientation.equals("Right")))
      {
        this.height = UnitConv.mm2px(canvas.getDimensions().getWidthPlusQuiet(), 96);
        this.width = UnitConv.mm2px(canvas.getDimensions().getHeightPlusQuiet(), 96);
      }
      else
      {
        this.width = UnitConv.mm2px(canvas.getDimensions().getWidthPlusQuiet(), 96);
        this.height = UnitConv.mm2px(canvas.getDimensions().getHeightPlusQuiet(), 96);
      }
      
      canvas.finish();
    }
    catch ( Exception e )
    {
      logError( "#1065 " + e );
      throw new Exception( e );
    }
    return out.toByteArray();
  }

  /**
   * Fits an EAN-128 symbol to the box. It adds the omitBrackets option and otherwise follows the
   * Codabar steps, including the optional checksum mode.
   */
  private byte[] generateEan128() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try
    {
      BitmapCanvasProvider canvas;
      int orientation = 0;
      
      if (!config.orientation.equals("<Default>"))
      {
        if (config.orientation.equals("Left"))
          orientation = 90;
        else if (config.orientation.equals("Right"))
          orientation = -90;
        else if (config.orientation.equals("Upside Down"))
          orientation = 180;
      }
      canvas = new BitmapCanvasProvider( out, "image/x-png", dpi, 12, false, orientation );
  
      EAN128Bean ean128_bean = new EAN128Bean();

      if (!config.barheight.equals("<Default>"))
        ean128_bean.setBarHeight(Double.parseDouble(config.barheight));
      if (!config.checksumMode.equals("<Default>"))
      {
        if (config.checksumMode.equals("CP_AUTO"))
          ean128_bean.setChecksumMode(ChecksumMode.CP_AUTO );
        else if (config.checksumMode.equals("CP_ADD"))
          ean128_bean.setChecksumMode(ChecksumMode.CP_ADD );
        else if (config.checksumMode.equals("CP_CHECK"))
          ean128_bean.setChecksumMode(ChecksumMode.CP_CHECK );
        else if (config.checksumMode.equals("CP_IGNORE"))
          ean128_bean.setChecksumMode(ChecksumMode.CP_IGNORE );
      }

      if (!config.fontName.equals("<Default>"))
        ean128_bean.setFontName(config.fontName);
      if (!config.fontSize.equals("<Default>"))
        ean128_bean.setFontSize(UnitConv.pt2mm(Double.parseDouble(config.fontSize)));

      if (!config.height.equals("<Default>"))
        ean128_bean.setHeight(Double.parseDouble(config.height));
      if (!config.moduleWidth.equals("<Default>"))
        ean128_bean.setModuleWidth(Double.parseDouble(config.moduleWidth));

      if (!config.textPosition.equals("<Default>"))
      {
        if (config.textPosition.equals("Bottom"))
          ean128_bean.setMsgPosition(HumanReadablePlacement.HRP_BOTTOM);
        else if (config.textPosition.equals("Top"))
          ean128_bean.setMsgPosition(HumanReadablePlacement.HRP_TOP);
        else if (config.textPosition.equals("None"))
          ean128_bean.setMsgPosition(HumanReadablePlacement.HRP_NONE);
      }

      if (!config.pattern.equals("<Default>"))
        ean128_bean.setPattern(config.pattern);

      if (!config.quietZone.equals("<Default>"))
        ean128_bean.setQuietZone(Double.parseDouble(config.quietZone));

      if (!config.verticalquietzone.equals("<Default>"))
        ean128_bean.setVerticalQuietZone(Double.parseDouble(config.verticalquietzone));

      // "true" omits the brackets, any other non-default value shows them, and "<Default>" leaves
      // the bean's setting.
      if (!config.omitBrackets.equals("<Default>"))
      {
        if (config.omitBrackets.equals("true"))
        ean128_bean.setOmitBrackets(true);
        else
        ean128_bean.setOmitBrackets(false);
      }
      // Quiet zone on, then zeroed after the height is set, so fitting measures bars only.
      ean128_bean.doQuietZone( true );
      if ((config.orientation.equals("Left")) || (config.orientation.equals("Right")))
        ean128_bean.setHeight(UnitConv.pt2mm(this.requestedWidth));
      else
        ean128_bean.setHeight(UnitConv.pt2mm(this.requestedHeight));
      ean128_bean.setQuietZone(0.0);
      
      double width = 0.0d;
      width = ean128_bean.calcDimensions(this.barcodeData).getWidth();
  
      double pdfwidth = 0.0d;
      if ((config.orientation.equals("Left")) || (config.orientation.equals("Right")))
        pdfwidth = UnitConv.pt2mm(this.requestedHeight);
      else
        pdfwidth = UnitConv.pt2mm( this.requestedWidth );
  
      // Grow-then-step-back fit, as for Codabar.
      if (pdfwidth > width)
      {
        while (width < pdfwidth)
        {
          ean128_bean.setModuleWidth(ean128_bean.getModuleWidth() + 0.01d);
          width = ean128_bean.calcDimensions(this.barcodeData).getWidthPlusQuiet();
        }
        ean128_bean.setModuleWidth(ean128_bean.getModuleWidth() - 0.01d);
      }
      else if (pdfwidth < width)
      {
        // Shrinks until the symbol fits the target.
        while (pdfwidth < width)
        {
          ean128_bean.setModuleWidth(ean128_bean.getModuleWidth() - 0.01d);
          width = ean128_bean.calcDimensions(this.barcodeData).getWidthPlusQuiet();
        }
      }
      
      // Dimensions are read after drawing and before finish, because finish encodes the PNG.
      ean128_bean.generateBarcode( canvas, this.barcodeData );
      if ((config.orientation.equals("Left")) || (config.orientation.equals("Right")))
      {
        this.height = UnitConv.mm2px(canvas.getDimensions().getWidthPlusQuiet(), 96);
        this.width = UnitConv.mm2px(canvas.getDimensions().getHeightPlusQuiet(), 96);
      }
      else
      {
        this.width = UnitConv.mm2px(canvas.getDimensions().getWidthPlusQuiet(), 96);
        this.height = UnitConv.mm2px(canvas.getDimensions().getHeightPlusQuiet(), 96);
      }
      
      canvas.finish();
    }
    catch ( Exception e )
    {
      logError( "#1070 " + e );
      throw new Exception( e );
    }
    return out.toByteArray();
  }

  /**
   * Fits an EAN-13 symbol to the box while keeping a quiet zone of ten module widths on the sides.
   * The fitting loop therefore measures bars plus margins.
   */
  private byte[] generateEan13() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try
    {
      BitmapCanvasProvider canvas;
      int orientation = 0;
      
      if (!config.orientation.equals("<Default>"))
      {
        if (config.orientation.equals("Left"))
          orientation = 90;
        else if (config.orientation.equals("Right"))
          orientation = -90;
        else if (config.orientation.equals("Upside Down"))
          orientation = 180;
      }
      canvas = new BitmapCanvasProvider( out, "image/x-png", dpi, 12, false, orientation );
  
      EAN13Bean ean13_bean = new EAN13Bean();
      if (!config.barheight.equals("<Default>"))
        ean13_bean.setBarHeight(Double.parseDouble(config.barheight));
      if (!config.checksumMode.equals("<Default>"))
      {
        if (config.checksumMode.equals("CP_AUTO"))
          ean13_bean.setChecksumMode(ChecksumMode.CP_AUTO );
        else if (config.checksumMode.equals("CP_ADD"))
          ean13_bean.setChecksumMode(ChecksumMode.CP_ADD );
        else if (config.checksumMode.equals("CP_CHECK"))
          ean13_bean.setChecksumMode(ChecksumMode.CP_CHECK );
        else if (config.checksumMode.equals("CP_IGNORE"))
          ean13_bean.setChecksumMode(ChecksumMode.CP_IGNORE );
      }

      if (!config.fontName.equals("<Default>"))
        ean13_bean.setFontName(config.fontName);
      if (!config.fontSize.equals("<Default>"))
        ean13_bean.setFontSize(UnitConv.pt2mm(Double.parseDouble(config.fontSize)));

      if (!config.height.equals("<Default>"))
        ean13_bean.setHeight(Double.parseDouble(config.height));
      if (!config.moduleWidth.equals("<Default>"))
        ean13_bean.setModuleWidth(Double.parseDouble(config.moduleWidth));


      if (!config.textPosition.equals("<Default>"))
      {
        if (config.textPosition.equals("Bottom"))
          ean13_bean.setMsgPosition(HumanReadablePlacement.HRP_BOTTOM);
        else if (config.textPosition.equals("Top"))
          ean13_bean.setMsgPosition(HumanReadablePlacement.HRP_TOP);
        else if (config.textPosition.equals("None"))
          ean13_bean.setMsgPosition(HumanReadablePlacement.HRP_NONE);
      }

      if (!config.pattern.equals("<Default>"))
        ean13_bean.setPattern(config.pattern);

      if (!config.quietZone.equals("<Default>"))
        ean13_bean.setQuietZone(Double.parseDouble(config.quietZone));

      if (!config.verticalquietzone.equals("<Default>"))
        ean13_bean.setVerticalQuietZone(Double.parseDouble(config.verticalquietzone));


      // The quiet zone is zeroed here only for the first measurement; the loops below reset it on
      // every step.
      ean13_bean.doQuietZone( true );
      if ((config.orientation.equals("Left")) || (config.orientation.equals("Right")))
        ean13_bean.setHeight(UnitConv.pt2mm(this.requestedWidth));
      else
        ean13_bean.setHeight(UnitConv.pt2mm(this.requestedHeight));
  
      ean13_bean.setQuietZone(0.0);
      
      double width = 0.0d;
      width = ean13_bean.calcDimensions(this.barcodeData).getWidth();
  
      double pdfwidth = 0.0d;
      if ((config.orientation.equals("Left")) || (config.orientation.equals("Right")))
        pdfwidth = UnitConv.pt2mm(this.requestedHeight);
      else
        pdfwidth = UnitConv.pt2mm( this.requestedWidth );
      // Each step moves the module width 0.01 mm and resets the quiet zone to ten modules. A
      // module of 0.33 mm gives 3.3 mm margins, and the loop compares width including these
      // margins against the target.
      if (pdfwidth > width)
      {
        while (width < pdfwidth)
        {
          ean13_bean.setModuleWidth(ean13_bean.getModuleWidth() + 0.01d);
          ean13_bean.setQuietZone(ean13_bean.getModuleWidth() * 10);
          width = ean13_bean.calcDimensions(this.barcodeData).getWidthPlusQuiet();
        }
  
        // The step back restores the quiet zone to ten times the reduced module, so margins stay
        // in proportion.
        ean13_bean.setModuleWidth(ean13_bean.getModuleWidth() - 0.01d);
        ean13_bean.setQuietZone(ean13_bean.getModuleWidth() * 10);
      }
      else if (pdfwidth < width)
      {
        // Shrinks module and quiet zone together until the full width fits.
        while (pdfwidth < width)
        {
          ean13_bean.setModuleWidth(ean13_bean.getModuleWidth() - 0.01d);
          ean13_bean.setQuietZone(ean13_bean.getModuleWidth() * 10);
          width = ean13_bean.calcDimensions(this.barcodeData).getWidthPlusQuiet();
        }
      }
  
      
      // Encodes the full barcodeData; the bean's checksum mode decides whether a checksum digit is
      // added or checked.
      ean13_bean.generateBarcode( canvas, this.barcodeData );
      if ((config.orientation.equals("Left")) || (config.orientation.equals("Right")))
      {
        this.height = UnitConv.mm2px(canvas.getDimensions().getWidthPlusQuiet(), 96);
        this.width = UnitConv.mm2px(canvas.getDimensions().getHeightPlusQuiet(), 96);
      }
      else
      {
        this.width = UnitConv.mm2px(canvas.getDimensions().getWidthPlusQuiet(), 96);
        this.height = UnitConv.mm2px(canvas.getDimensions().getHeightPlusQuiet(), 96);
      }
      
      canvas.finish();
    }
    catch ( Exception e )
    {
      logError( "#1075 " + e );
      throw new Exception( e );
    }
    return out.toByteArray();
  }

  /**
   * Fits an EAN-8 symbol to the box and draws only the first seven characters of barcodeData. Data
   * shorter than seven characters makes substring throw, and that error is logged and wrapped.
   */
  private byte[] generateEan8() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try
    {
      BitmapCanvasProvider canvas;
      int orientation = 0;
      
      if (!config.orientation.equals("<Default>"))
      {
        if (config.orientation.equals("Left"))
          orientation = 90;
        else if (config.orientation.equals("Right"))
          orientation = -90;
        else if (config.orientation.equals("Upside Down"))
          orientation = 180;
      }
      canvas = new BitmapCanvasProvider( out, "image/x-png", dpi, 12, false, orientation );
  
      EAN8Bean ean8_bean = new EAN8Bean();
      if (!config.barheight.equals("<Default>"))
        ean8_bean.setBarHeight(Double.parseDouble(config.barheight));
      if (!config.checksumMode.equals("<Default>"))
      {
        if (config.checksumMode.equals("CP_AUTO"))
          ean8_bean.setChecksumMode(ChecksumMode.CP_AUTO );
        else if (config.checksumMode.equals("CP_ADD"))
          ean8_bean.setChecksumMode(ChecksumMode.CP_ADD );
        else if (config.checksumMode.equals("CP_CHECK"))
          ean8_bean.setChecksumMode(ChecksumMode.CP_CHECK );
        else if (config.checksumMode.equals("CP_IGNORE"))
          ean8_bean.setChecksumMode(ChecksumMode.CP_IGNORE );
      }

      if (!config.fontName.equals("<Default>"))
        ean8_bean.setFontName(config.fontName);
      if (!config.fontSize.equals("<Default>"))
        ean8_bean.setFontSize(UnitConv.pt2mm(Double.parseDouble(config.fontSize)));

      if (!config.height.equals("<Default>"))
        ean8_bean.setHeight(Double.parseDouble(config.height));
      if (!config.moduleWidth.equals("<Default>"))
        ean8_bean.setModuleWidth(Double.parseDouble(config.moduleWidth));

      if (!config.textPosition.equals("<Default>"))
      {
        if (config.textPosition.equals("Bottom"))
          ean8_bean.setMsgPosition(HumanReadablePlacement.HRP_BOTTOM);
        else if (config.textPosition.equals("Top"))
          ean8_bean.setMsgPosition(HumanReadablePlacement.HRP_TOP);
        else if (config.textPosition.equals("None"))
          ean8_bean.setMsgPosition(HumanReadablePlacement.HRP_NONE);
      }

      if (!config.pattern.equals("<Default>"))
        ean8_bean.setPattern(config.pattern);

      if (!config.quietZone.equals("<Default>"))
        ean8_bean.setQuietZone(Double.parseDouble(config.quietZone));

      if (!config.verticalquietzone.equals("<Default>"))
        ean8_bean.setVerticalQuietZone(Double.parseDouble(config.verticalquietzone));

      // Quiet zone on, then zeroed after the height is set, so fitting measures bars alone.
      ean8_bean.doQuietZone( true );
      if ((config.orientation.equals("Left")) || (config.orientation.equals("Right")))
        ean8_bean.setHeight(UnitConv.pt2mm(this.requestedWidth));
      else
        ean8_bean.setHeight(UnitConv.pt2mm(this.requestedHeight));
  
      ean8_bean.setQuietZone(0.0);   
      
      double width = 0.0d;
      width = ean8_bean.calcDimensions(this.barcodeData).getWidth();
  
      double pdfwidth = 0.0d;
      if ((config.orientation.equals("Left")) || (config.orientation.equals("Right")))
        pdfwidth = UnitConv.pt2mm(this.requestedHeight);
      else
        pdfwidth = UnitConv.pt2mm( this.requestedWidth );
      // The fit measures the full barcodeData, not the seven characters drawn below. A longer
      // input can therefore size the modules for a different symbol than the one drawn.
      if (pdfwidth > width)
      {
        while (width < pdfwidth)
        {
          ean8_bean.setModuleWidth(ean8_bean.getModuleWidth() + 0.01d);
          width = ean8_bean.calcDimensions(this.barcodeData).getWidthPlusQuiet();
        }
        ean8_bean.setModuleWidth(ean8_bean.getModuleWidth() - 0.01d);
      }
      else if (pdfwidth < width)
      {
        // Shrinks the module width until the measured symbol fits the target.
        while (pdfwidth < width)
        {
          ean8_bean.setModuleWidth(ean8_bean.getModuleWidth() - 0.01d);
          width = ean8_bean.calcDimensions(this.barcodeData).getWidthPlusQuiet();
        }
      }
      
      // Only characters 0 to 6 are passed, so an eighth digit in barcodeData is not drawn; the
      // bean's checksum mode decides the final digit.
      ean8_bean.generateBarcode( canvas, this.barcodeData.substring(0, 7) );
      if ((config.orientation.equals("Left")) || (config.orientation.equals("Right")))
      {
        this.height = UnitConv.mm2px(canvas.getDimensions().getWidthPlusQuiet(), 96);
        this.width = UnitConv.mm2px(canvas.getDimensions().getHeightPlusQuiet(), 96);
      }
      else
      {
        this.width = UnitConv.mm2px(canvas.getDimensions().getWidthPlusQuiet(), 96);
        this.height = UnitConv.mm2px(canvas.getDimensions().getHeightPlusQuiet(), 96);
      }
      
      canvas.finish();
    }
    catch ( Exception e )
    {
      logError( "#1080 " + e );
      throw new Exception( e );
    }
    return out.toByteArray();
  }

  /**
   * Fits an Interleaved 2 of 5 symbol to the box with the optional wide factor and checksum
   * display. The quiet zone is not reset to zero, so the configured or default quiet zone counts
   * toward the fitted width.
   */
  private byte[] generateInterleaved2Of5() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try
    {
      BitmapCanvasProvider canvas;
      
      int orientation = 0;
      
      if (!config.orientation.equals("<Default>"))
      {
        if (config.orientation.equals("Left"))
          orientation = 90;
        else if (config.orientation.equals("Right"))
          orientation = -90;
        else if (config.orientation.equals("Upside Down"))
          orientation = 180;
      }
      canvas = new BitmapCanvasProvider( out, "image/x-png", dpi, 12, false, orientation );
      
      Interleaved2Of5Bean int2of5_bean = new Interleaved2Of5Bean();
      if (!config.barheight.equals("<Default>"))
        int2of5_bean.setBarHeight(Double.parseDouble(config.barheight));
      if (!config.checksumMode.equals("<Default>"))
      {
        if (config.checksumMode.equals("CP_AUTO"))
          int2of5_bean.setChecksumMode(ChecksumMode.CP_AUTO );
        else if (config.checksumMode.equals("CP_ADD"))
          int2of5_bean.setChecksumMode(ChecksumMode.CP_ADD );
        else if (config.checksumMode.equals("CP_CHECK"))
          int2of5_bean.setChecksumMode(ChecksumMode.CP_CHECK );
        else if (config.checksumMode.equals("CP_IGNORE"))
          int2of5_bean.setChecksumMode(ChecksumMode.CP_IGNORE );
      }
      
      if (!config.fontName.equals("<Default>"))
        int2of5_bean.setFontName(config.fontName);
      if (!config.fontSize.equals("<Default>"))
        int2of5_bean.setFontSize(UnitConv.pt2mm(Double.parseDouble(config.fontSize)));
  
      if (!config.height.equals("<Default>"))
        int2of5_bean.setHeight(Double.parseDouble(config.height));
      if (!config.moduleWidth.equals("<Default>"))
        int2of5_bean.setModuleWidth(Double.parseDouble(config.moduleWidth));
  
      if (!config.textPosition.equals("<Default>"))
      {
        if (config.textPosition.equals("Bottom"))
          int2of5_bean.setMsgPosition(HumanReadablePlacement.HRP_BOTTOM);
        else if (config.textPosition.equals("Top"))
          int2of5_bean.setMsgPosition(HumanReadablePlacement.HRP_TOP);
        else if (config.textPosition.equals("None"))
          int2of5_bean.setMsgPosition(HumanReadablePlacement.HRP_NONE);
      }
  
      if (!config.pattern.equals("<Default>"))
        int2of5_bean.setPattern(config.pattern);
      if (!config.quietZone.equals("<Default>"))
        int2of5_bean.setQuietZone(Double.parseDouble(config.quietZone));
  
      if (!config.verticalquietzone.equals("<Default>"))
        int2of5_bean.setVerticalQuietZone(Double.parseDouble(config.verticalquietzone));
  
      if (!config.wideFactor.equals("<Default>"))
        int2of5_bean.setWideFactor(Double.parseDouble(config.wideFactor));
  
      // Checksum display is on only for the exact string "true".
      if (config.displayChecksum.equals("true"))
        int2of5_bean.setDisplayChecksum(true);
      else
        int2of5_bean.setDisplayChecksum(false);
  
      // The quiet zone is enabled and keeps its configured or default width, unlike the Codabar
      // path, so getWidthPlusQuiet in the loops includes both margins.
      int2of5_bean.doQuietZone( true );
      if ((config.orientation.equals("Left")) || (config.orientation.equals("Right")))
        int2of5_bean.setHeight(UnitConv.pt2mm(this.requestedWidth));
      else
        int2of5_bean.setHeight(UnitConv.pt2mm(this.requestedHeight));
  
      // The first measurement excludes the quiet zone while the loop measurements include it. The
      // branch choice is therefore made on bars alone.
      double width = 0.0d;
      width = int2of5_bean.calcDimensions(this.barcodeData).getWidth();
  
      double pdfwidth = 0.0d;
      if ((config.orientation.equals("Left")) || (config.orientation.equals("Right")))
        pdfwidth = UnitConv.pt2mm(this.requestedHeight);
      else
        pdfwidth = UnitConv.pt2mm( this.requestedWidth );
    
      // Grow-then-step-back fit of the module width, including margins in the loop comparison.
      if (pdfwidth > width)
      {
        while (width < pdfwidth)
        {
          int2of5_bean.setModuleWidth(int2of5_bean.getModuleWidth() + 0.01d);
          width = int2of5_bean.calcDimensions(this.barcodeData).getWidthPlusQuiet();
        }
        int2of5_bean.setModuleWidth(int2of5_bean.getModuleWidth() - 0.01d);
      }
      else if (pdfwidth < width)
      {
        // Shrinks until bars plus margins fit the target.
        while (pdfwidth < width)
        {
          int2of5_bean.setModuleWidth(int2of5_bean.getModuleWidth() - 0.01d);
          width = int2of5_bean.calcDimensions(this.barcodeData).getWidthPlusQuiet();
        }
      }
      
      int2of5_bean.generateBarcode( canvas, this.barcodeData );
      
      if ((config.orientation.equals("Left")) || (config.orientation.equals("Right")))
      {
        this.height = UnitConv.mm2px(canvas.getDimensions().getWidthPlusQuiet(), 96);
        this.width = UnitConv.mm2px(canvas.getDimensions().getHeightPlusQuiet(), 96);
      }
      else
      {
        this.width = UnitConv.mm2px(canvas.getDimensions().getWidthPlusQuiet(), 96);
        this.height = UnitConv.mm2px(canvas.getDimensions().getHeightPlusQuiet(), 96);
      }
      
      canvas.finish();
    }
    catch ( Exception e )
    {
      logError( "#1085 " + e );
      throw new Exception( e );
    }
    return out.toByteArray();
  }

  /**
   * Fits a PDF417 symbol to the box. It takes row, column, error correction, ratio and row height
   * limits from the configuration and sets the height to a quarter of the box plus room for the
   * text.
   */
  private byte[] generatePdf417() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try
    {
      BitmapCanvasProvider canvas;
      int orientation = 0;
      
      if (!config.orientation.equals("<Default>"))
      {
        if (config.orientation.equals("Left"))
          orientation = 90;
        else if (config.orientation.equals("Right"))
          orientation = -90;
        else if (config.orientation.equals("Upside Down"))
          orientation = 180;
      }
      canvas = new BitmapCanvasProvider( out, "image/x-png", dpi, 12, false, orientation );
      
      PDF417Bean pf =  new PDF417Bean();
      if (!config.barheight.equals("<Default>"))
        pf.setBarHeight(Double.parseDouble(config.barheight));
      if (!config.fontName.equals("<Default>"))
        pf.setFontName(config.fontName);
      if (!config.fontSize.equals("<Default>"))
        pf.setFontSize(UnitConv.pt2mm(Double.parseDouble(config.fontSize)));
  
      if (!config.height.equals("<Default>"))
        pf.setHeight(Double.parseDouble(config.height));
      if (!config.moduleWidth.equals("<Default>"))
        pf.setModuleWidth(Double.parseDouble(config.moduleWidth));
      if (!config.textPosition.equals("<Default>"))
      {
        if (config.textPosition.equals("Bottom"))
          pf.setMsgPosition(HumanReadablePlacement.HRP_BOTTOM);
        else if (config.textPosition.equals("Top"))
          pf.setMsgPosition(HumanReadablePlacement.HRP_TOP);
        else if (config.textPosition.equals("None"))
          pf.setMsgPosition(HumanReadablePlacement.HRP_NONE);
      }
  
      if (!config.pattern.equals("<Default>"))
        pf.setPattern(config.pattern);
      if (!config.quietZone.equals("<Default>"))
        pf.setQuietZone(Double.parseDouble(config.quietZone));
  
      if (!config.verticalquietzone.equals("<Default>"))
        pf.setVerticalQuietZone(Double.parseDouble(config.verticalquietzone));
  
      // These limits are parsed as integers, so "3.5" fails with NumberFormatException and is
      // logged and wrapped below.
      if (!config.minCols.equals("<Default>"))
        pf.setMinCols(Integer.valueOf(Integer.parseInt(config.minCols)));
      if (!config.maxCols.equals("<Default>"))
        pf.setMaxCols(Integer.valueOf(Integer.parseInt(config.maxCols)));
      if (!config.minRows.equals("<Default>"))
        pf.setMinRows(Integer.valueOf(Integer.parseInt(config.minRows)));
      if (!config.maxRows.equals("<Default>"))
        pf.setMaxRows(Integer.valueOf(Integer.parseInt(config.maxRows)));

      if (!config.errorCorrectionLevel.equals("<Default>"))
        pf.setErrorCorrectionLevel(Integer.valueOf(Integer.parseInt(config.errorCorrectionLevel)));


      // Also parsed as an integer, so fractional ratios are rejected as a parse error.
      if (!config.widthToHeightRatio.equals("<Default>"))
        pf.setWidthToHeightRatio(Integer.valueOf(Integer.parseInt(config.widthToHeightRatio)).intValue());

      if (!config.columns.equals("<Default>"))
        pf.setColumns(Integer.valueOf(Integer.parseInt(config.columns)));
      if (!config.rowHeight.equals("<Default>"))
        pf.setRowHeight(Integer.valueOf(Integer.parseInt(config.rowHeight)).intValue());

      // The quarter is taken in integer points before conversion: a 70 pt box gives 70 / 4 = 17
      // pt, about 6.0 mm, plus the human-readable text height.
      if ((config.orientation.equals("Left")) || (config.orientation.equals("Right")))
        pf.setHeight(UnitConv.pt2mm(this.requestedWidth / 4) + pf.getHumanReadableHeight());
      else
        pf.setHeight(UnitConv.pt2mm(this.requestedHeight / 4) + pf.getHumanReadableHeight());
      
      double width = 0.0d;
      // The width is measured after the row and column settings, since they decide how many
      // modules wide the symbol is.
      width = pf.calcDimensions(this.barcodeData).getWidth();
  
      double pdfwidth = 0.0d;
      if ((config.orientation.equals("Left")) || (config.orientation.equals("Right")))
        pdfwidth = UnitConv.pt2mm(this.requestedHeight);
      else
        pdfwidth = UnitConv.pt2mm( this.requestedWidth );
    
      // Grow-then-step-back fit of the module width; with more columns each 0.01 mm step widens
      // the symbol more.
      if (pdfwidth > width)
      {
        while (width < pdfwidth)
        {
          pf.setModuleWidth(pf.getModuleWidth() + 0.01d);
          width = pf.calcDimensions(this.barcodeData).getWidthPlusQuiet();
        }
        pf.setModuleWidth(pf.getModuleWidth() - 0.01d);
      }
      else if (pdfwidth < width)
      {
        // Shrinks the module width until the symbol fits.
        while (pdfwidth < width)
        {
          pf.setModuleWidth(pf.getModuleWidth() - 0.01d);
          width = pf.calcDimensions(this.barcodeData).getWidthPlusQuiet();
        }
      }
      
      // Draws with the fitted module width; the canvas size read below includes any quiet zone.
      pf.generateBarcode( canvas, this.barcodeData );
      
      if ((config.orientation.equals("Left")) || (config.orientation.equals("Right")))
      {
        this.height = UnitConv.mm2px(canvas.getDimensions().getWidthPlusQuiet(), 96);
        this.width = UnitConv.mm2px(canvas.getDimensions().getHeightPlusQuiet(), 96);
      }
      else
      {
        this.width = UnitConv.mm2px(canvas.getDimensions().getWidthPlusQuiet(), 96);
        this.height = UnitConv.mm2px(canvas.getDimensions().getHeightPlusQuiet(), 96);
      }
      
      canvas.finish();
    }
    catch ( Exception e )
    {
      logError( "#1090 " + e );
      throw new Exception( e );
    }
    return out.toByteArray();
  }

  /**
   * Fits a POSTNET symbol to the box. It sets the full and short bar heights from the box, the
   * optional intercharacter gap and checksum display, and a text position that falls back to the
   * bottom.
   */
  private byte[] generatePostnet() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try
    {
      BitmapCanvasProvider canvas;
      int orientation = 0;
      
      if (!config.orientation.equals("<Default>"))
      {
        if (config.orientation.equals("Left"))
          orientation = 90;
        else if (config.orientation.equals("Right"))
          orientation = -90;
        else if (config.orientation.equals("Upside Down"))
          orientation = 180;
      }
      canvas = new BitmapCanvasProvider( out, "image/x-png", dpi, 12, false, orientation );
      
      POSTNETBean postnet = new POSTNETBean(); 

      if (!config.barheight.equals("<Default>"))
        postnet.setBarHeight(Double.parseDouble(config.barheight));
      if (!config.checksumMode.equals("<Default>"))
      {
        if (config.checksumMode.equals("CP_AUTO"))
          postnet.setChecksumMode(ChecksumMode.CP_AUTO );
        else if (config.checksumMode.equals("CP_ADD"))
          postnet.setChecksumMode(ChecksumMode.CP_ADD );
        else if (config.checksumMode.equals("CP_CHECK"))
          postnet.setChecksumMode(ChecksumMode.CP_CHECK );
        else if (config.checksumMode.equals("CP_IGNORE"))
          postnet.setChecksumMode(ChecksumMode.CP_IGNORE );
      }

      if (!config.fontName.equals("<Default>"))
        postnet.setFontName(config.fontName);
      if (!config.fontSize.equals("<Default>"))
        postnet.setFontSize(UnitConv.pt2mm(Double.parseDouble(config.fontSize)));

      if (!config.height.equals("<Default>"))
        postnet.setHeight(Double.parseDouble(config.height));
      if (!config.moduleWidth.equals("<Default>"))
        postnet.setModuleWidth(Double.parseDouble(config.moduleWidth));


      // This block is repeated below with a "<Default>" case added, so the later block decides the
      // final text position.
      if (!config.textPosition.equals("<Default>"))
      {
        if (config.textPosition.equals("Bottom"))
          postnet.setMsgPosition(HumanReadablePlacement.HRP_BOTTOM);
        else if (config.textPosition.equals("Top"))
          postnet.setMsgPosition(HumanReadablePlacement.HRP_TOP);
        else if (config.textPosition.equals("None"))
          postnet.setMsgPosition(HumanReadablePlacement.HRP_NONE);
      }

      if (!config.pattern.equals("<Default>"))
        postnet.setPattern(config.pattern);

      if (!config.quietZone.equals("<Default>"))
        postnet.setQuietZone(Double.parseDouble(config.quietZone));

      if (!config.verticalquietzone.equals("<Default>"))
        postnet.setVerticalQuietZone(Double.parseDouble(config.verticalquietzone));

      // The gap between bars is set in millimetres from the configuration; the fitting loop below
      // changes only the module width.
      if (!config.intercharGapWidth.equals("<Default>"))
        postnet.setIntercharGapWidth(Double.parseDouble(config.intercharGapWidth));

      // The checksum is displayed only for the exact string "true".
      if (config.displayChecksum.equals("true"))
        postnet.setDisplayChecksum(true);
      else
        postnet.setDisplayChecksum(false);

      // the text defaults to the bottom position
      if ((config.textPosition.equals("<Default>")) || (config.textPosition.equals("Bottom")))
        postnet.setMsgPosition(HumanReadablePlacement.HRP_BOTTOM);
      else if (config.textPosition.equals("Top"))
        postnet.setMsgPosition(HumanReadablePlacement.HRP_TOP);
      else if (config.textPosition.equals("None"))
        postnet.setMsgPosition(HumanReadablePlacement.HRP_NONE);

      // Quiet zone enabled, and kept at its configured or default width since no reset follows.
      postnet.doQuietZone( true );
      // The short bar height is a third of the box side along the bars, in integer points, plus
      // any configured extra in millimetres. A 36 pt box gives 12 pt, about 4.23 mm, and a
      // configured "1" makes it about 5.23 mm.
      if ((config.orientation.equals("Left")) || (config.orientation.equals("Right")))
      {
        postnet.setHeight(UnitConv.pt2mm(this.requestedWidth ));
        if (!config.shortBarHeight.equals("<Default>"))
        {
          double abc = Double.parseDouble(config.shortBarHeight);
          postnet.setShortBarHeight(abc + UnitConv.pt2mm(this.requestedWidth / 3));
        }
        else
          postnet.setShortBarHeight(UnitConv.pt2mm(this.requestedWidth / 3));
      }
      else
      {
        postnet.setHeight(UnitConv.pt2mm(this.requestedHeight));
        if (!config.shortBarHeight.equals("<Default>"))
        {
          double abc = Double.parseDouble(config.shortBarHeight);
          postnet.setShortBarHeight(abc + UnitConv.pt2mm(this.requestedHeight / 3));
        }
        else
          postnet.setShortBarHeight(UnitConv.pt2mm(this.requestedHeight / 3));
      }
     
      // The first measurement excludes the quiet zone and the loop measurements include it.
      double width = 0.0d;
      width = postnet.calcDimensions(this.barcodeData).getWidth();
      
      double pdfwidth = 0.0d;
      if ((config.orientation.equals("Left")) || (config.orientation.equals("Right")))
        pdfwidth = UnitConv.pt2mm(this.requestedHeight);
      else
        pdfwidth = UnitConv.pt2mm( this.requestedWidth );
      // Grow-then-step-back fit of the module width.
      if (pdfwidth > width)
      {
        while (width < pdfwidth)
        {
          postnet.setModuleWidth(postnet.getModuleWidth() + 0.01d);
          width = postnet.calcDimensions(this.barcodeData).getWidthPlusQuiet();
        }
        postnet.setModuleWidth(postnet.getModuleWidth() - 0.01d);
      }
      else if (pdfwidth < width)
      {
        // Shrinks until bars plus margins fit the target.
        while (pdfwidth < width)
        {
          postnet.setModuleWidth(postnet.getModuleWidth() - 0.01d);
          width = postnet.calcDimensions(this.barcodeData).getWidthPlusQuiet();
        }
      }
  
      // Encodes the full barcodeData; POSTNET beans accept digits, so other characters fail here
      // and are logged and wrapped.
      postnet.generateBarcode( canvas, this.barcodeData );
      
      if ((config.orientation.equals("Left")) || (config.orientation.equals("Right")))
      {
        this.height = UnitConv.mm2px(canvas.getDimensions().getWidthPlusQuiet(), 96);
        this.width = UnitConv.mm2px(canvas.getDimensions().getHeightPlusQuiet(), 96);
      }
      else
      {
        this.width = UnitConv.mm2px(canvas.getDimensions().getWidthPlusQuiet(), 96);
        this.height = UnitConv.mm2px(canvas.getDimensions().getHeightPlusQuiet(), 96);
      }
      
      canvas.finish();

    }
    catch ( Exception e )
    {
      logError( "#1095 " + e );
      throw new Exception( e );
    }
    return out.toByteArray();
  }
  
  /**
   * Fits a UPC-A symbol to the box with a quiet zone of ten module widths on the sides during
   * fitting. It does not call doQuietZone, so the bean's own quiet-zone switch applies.
   */
  private byte[] generateUpca() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try
    {
      BitmapCanvasProvider canvas;
      int orientation = 0;
      
      if (!config.orientation.equals("<Default>"))
      {
        if (config.orientation.equals("Left"))
          orientation = 90;
        else if (config.orientation.equals("Right"))
          orientation = -90;
        else if (config.orientation.equals("Upside Down"))
          orientation = 180;
      }
      canvas = new BitmapCanvasProvider( out, "image/x-png", dpi, 12, false, orientation );
      
      UPCABean upca = new UPCABean(); 

      if (!config.barheight.equals("<Default>"))
        upca.setBarHeight(Double.parseDouble(config.barheight));
      if (!config.checksumMode.equals("<Default>"))
      {
        if (config.checksumMode.equals("CP_AUTO"))
          upca.setChecksumMode(ChecksumMode.CP_AUTO );
        else if (config.checksumMode.equals("CP_ADD"))
          upca.setChecksumMode(ChecksumMode.CP_ADD );
        else if (config.checksumMode.equals("CP_CHECK"))
          upca.setChecksumMode(ChecksumMode.CP_CHECK );
        else if (config.checksumMode.equals("CP_IGNORE"))
          upca.setChecksumMode(ChecksumMode.CP_IGNORE );
      }

      if (!config.fontName.equals("<Default>"))
        upca.setFontName(config.fontName);
      if (!config.fontSize.equals("<Default>"))
        upca.setFontSize(UnitConv.pt2mm(Double.parseDouble(config.fontSize)));

      if (!config.height.equals("<Default>"))
        upca.setHeight(Double.parseDouble(config.height));
      if (!config.moduleWidth.equals("<Default>"))
        upca.setModuleWidth(Double.parseDouble(config.moduleWidth));

      if (!config.textPosition.equals("<Default>"))
      {
        if (config.textPosition.equals("Bottom"))
          upca.setMsgPosition(HumanReadablePlacement.HRP_BOTTOM);
        else if (config.textPosition.equals("Top"))
          upca.setMsgPosition(HumanReadablePlacement.HRP_TOP);
        else if (config.textPosition.equals("None"))
          upca.setMsgPosition(HumanReadablePlacement.HRP_NONE);
      }

      if (!config.pattern.equals("<Default>"))
        upca.setPattern(config.pattern);

      if (!config.quietZone.equals("<Default>"))
        upca.setQuietZone(Double.parseDouble(config.quietZone));

      if (!config.verticalquietzone.equals("<Default>"))
        upca.setVerticalQuietZone(Double.parseDouble(config.verticalquietzone));

      // Bar height comes from the box side along the bars, overriding a configured height.
      if ((config.orientation.equals("Left")) || (config.orientation.equals("Right")))
        upca.setHeight(UnitConv.pt2mm(this.requestedWidth));
      else
        upca.setHeight(UnitConv.pt2mm(this.requestedHeight));
    
      double width = 0.0d;
      // Measured with whatever quiet zone was configured or defaulted, since this method does not
      // zero it first.
      width = upca.calcDimensions(this.barcodeData).getWidth();
    
      double pdfwidth = 0.0d;
    
      if ((config.orientation.equals("Left")) || (config.orientation.equals("Right")))
        pdfwidth = UnitConv.pt2mm(this.requestedHeight);
      else
        pdfwidth = UnitConv.pt2mm( this.requestedWidth );
    
      // Module and quiet zone move together: a module of 0.35 mm gives 3.5 mm margins, and the
      // loop stops once bars plus margins reach the target.
      if (pdfwidth > width)
      {
        while (width < pdfwidth)
        {
          upca.setModuleWidth(upca.getModuleWidth() + 0.01d);
          upca.setQuietZone(upca.getModuleWidth() * 10);
          width = upca.calcDimensions(this.barcodeData).getWidthPlusQuiet();
        }
        // The step back leaves the symbol just under the target and rescales the margins to the
        // smaller module.
        upca.setModuleWidth(upca.getModuleWidth() - 0.01d);
        upca.setQuietZone(upca.getModuleWidth() * 10);
      }
      else if (pdfwidth < width)
      {
        // Shrinks module and margins together until the symbol fits.
        while (pdfwidth < width)
        {
          upca.setModuleWidth(upca.getModuleWidth() - 0.01d);
          upca.setQuietZone(upca.getModuleWidth() * 10);
          width = upca.calcDimensions(this.barcodeData).getWidthPlusQuiet();
        }
      }
  
      
      // Encodes the full barcodeData with the bean's checksum mode.
      upca.generateBarcode(canvas, this.barcodeData);
      if ((config.orientation.equals("Left")) || (config.orientation.equals("Right")))
      {
        this.height = UnitConv.mm2px(canvas.getDimensions().getWidthPlusQuiet(), 96);
        this.width = UnitConv.mm2px(canvas.getDimensions().getHeightPlusQuiet(), 96);
      }
      else
      {
        this.width = UnitConv.mm2px(canvas.getDimensions().getWidthPlusQuiet(), 96);
        this.height = UnitConv.mm2px(canvas.getDimensions().getHeightPlusQuiet(), 96);
      }
      canvas.finish();
    
    }
    catch ( Exception e )
    {
      logError( "#1105 " + e );
      throw new Exception( e );
    }
    return out.toByteArray();
  }

  /**
   * Fits a UPC-E symbol to the box with ten-module quiet zones during fitting and draws only the
   * first seven characters of barcodeData.
   */
  private byte[] generateUpce() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try
    {
      BitmapCanvasProvider canvas;
      int orientation = 0;
      
      if (!config.orientation.equals("<Default>"))
      {
        if (config.orientation.equals("Left"))
          orientation = 90;
        else if (config.orientation.equals("Right"))
          orientation = -90;
        else if (config.orientation.equals("Upside Down"))
          orientation = 180;
      }
      canvas = new BitmapCanvasProvider( out, "image/x-png", dpi, 12, false, orientation );
      
      UPCEBean upce = new UPCEBean(); 
      if (!config.barheight.equals("<Default>"))
        upce.setBarHeight(Double.parseDouble(config.barheight));
      if (!config.checksumMode.equals("<Default>"))
      {
        if (config.checksumMode.equals("CP_AUTO"))
          upce.setChecksumMode(ChecksumMode.CP_AUTO );
        else if (config.checksumMode.equals("CP_ADD"))
          upce.setChecksumMode(ChecksumMode.CP_ADD );
        else if (config.checksumMode.equals("CP_CHECK"))
          upce.setChecksumMode(ChecksumMode.CP_CHECK );
        else if (config.checksumMode.equals("CP_IGNORE"))
          upce.setChecksumMode(ChecksumMode.CP_IGNORE );
      }

      if (!config.fontName.equals("<Default>"))
        upce.setFontName(config.fontName);
      if (!config.fontSize.equals("<Default>"))
        upce.setFontSize(UnitConv.pt2mm(Double.parseDouble(config.fontSize)));

      if (!config.height.equals("<Default>"))
        upce.setHeight(Double.parseDouble(config.height));
      if (!config.moduleWidth.equals("<Default>"))
        upce.setModuleWidth(Double.parseDouble(config.moduleWidth));

      if (!config.textPosition.equals("<Default>"))
      {
        if (config.textPosition.equals("Bottom"))
          upce.setMsgPosition(HumanReadablePlacement.HRP_BOTTOM);
        else if (config.textPosition.equals("Top"))
          upce.setMsgPosition(HumanReadablePlacement.HRP_TOP);
        else if (config.textPosition.equals("None"))
          upce.setMsgPosition(HumanReadablePlacement.HRP_NONE);
      }

      if (!config.pattern.equals("<Default>"))
        upce.setPattern(config.pattern);

      if (!config.quietZone.equals("<Default>"))
        upce.setQuietZone(Double.parseDouble(config.quietZone));

      if (!config.verticalquietzone.equals("<Default>"))
        upce.setVerticalQuietZone(Double.parseDouble(config.verticalquietzone));

      // The quiet zone is switched on but not zeroed; the loops below set it to ten modules on
      // every step.
      upce.doQuietZone( true );
      if ((config.orientation.equals("Left")) || (config.orientation.equals("Right")))
        upce.setHeight(UnitConv.pt2mm(this.requestedWidth));
      else
        upce.setHeight(UnitConv.pt2mm(this.requestedHeight));
  
      double width = 0.0d;
      width = upce.calcDimensions(this.barcodeData).getWidth();
  
      double pdfwidth = 0.0d;
  
      if ((config.orientation.equals("Left")) || (config.orientation.equals("Right")))
        pdfwidth = UnitConv.pt2mm(this.requestedHeight);
      else
        pdfwidth = UnitConv.pt2mm( this.requestedWidth );
      // The fit measures the full barcodeData, not the seven characters drawn below. Sizing and
      // drawing therefore agree only when the data is seven characters long.
      if (pdfwidth > width)
      {
        while (width < pdfwidth)
        {
          upce.setModuleWidth(upce.getModuleWidth() + 0.01d);
          upce.setQuietZone(upce.getModuleWidth() * 10);
          width = upce.calcDimensions(this.barcodeData).getWidthPlusQuiet();
        }
        upce.setModuleWidth(upce.getModuleWidth() - 0.01d);
        upce.setQuietZone(upce.getModuleWidth() * 10);
      }
      else if (pdfwidth < width)
      {
        // Shrinks module and margins together until the measured symbol fits.
        while (pdfwidth < width)
        {
          upce.setModuleWidth(upce.getModuleWidth() - 0.01d);
          upce.setQuietZone(upce.getModuleWidth() * 10);
          width = upce.calcDimensions(this.barcodeData).getWidthPlusQuiet();
        }
      }
      
      
      // Passes characters 0 to 6; input shorter than seven characters makes substring throw, and
      // that error is logged and wrapped below.
      upce.generateBarcode( canvas, this.barcodeData.substring(0, 7) );
      if ((config.orientation.equals("Left")) || (config.orientation.equals("Right")))
      {
        this.height = UnitConv.mm2px(canvas.getDimensions().getWidthPlusQuiet(), 96);
        this.width = UnitConv.mm2px(canvas.getDimensions().getHeightPlusQuiet(), 96);
      }
      else
      {
        this.width = UnitConv.mm2px(canvas.getDimensions().getWidthPlusQuiet(), 96);
        this.height = UnitConv.mm2px(canvas.getDimensions().getHeightPlusQuiet(), 96);
      }
      canvas.finish();
      
    }
    catch ( Exception e )
    {
      logError( "#1110 " + e );
      throw new Exception( e );
    }
    return out.toByteArray();
  }

  
  /**
   * Encodes barcodeData, with the configured pattern as a prefix, as a QR code with ZXing and
   * returns it as PNG bytes. The public width and height are set to the matrix size in pixels
   * rather than to a 96 dpi conversion.
   */
  private byte[] generateQrCode() throws Exception
  {
    try
    {
      // Turns each UTF-8 byte into one ISO-8859-1 character, so "é", two bytes in UTF-8, becomes
      // two characters. The result is stored in config.code, the field encoded below.
      config.code = new String(barcodeData.getBytes("UTF-8"), "ISO-8859-1");
    }
    catch ( UnsupportedEncodingException e )
    {
        // UTF-8 and ISO-8859-1 are both required charsets in Java, so this handler is not reached
        // in practice; it prints the trace instead of logging.
        e.printStackTrace();
    }

    BitMatrix bitMatrix;
    
    QRCodeWriter writer = new QRCodeWriter();
    // A configured qrcodeSize is an integer pixel side; otherwise the side is 1.45 times
    // requestedHeight, truncated, so 100 gives 145 pixels.
    int size = 0;
    if(!config.qrcodeSize.equals("<Default>"))
    {
      size = Integer.parseInt(config.qrcodeSize);
    }
    else
    {
      size = (int)(requestedHeight*1.45);
    }
    
    // A non-default pattern is placed in front of the data inside the symbol, not drawn as
    // separate text.
    String pattern = "";
    if(!config.pattern.equals("<Default>"))
    {
      pattern = config.pattern;
    }

    try
    {
      // Width and height are both size, so the request is square; ZXing may return a larger matrix
      // when the content needs more modules than size allows.
      bitMatrix = writer.encode(pattern + config.code, BarcodeFormat.QR_CODE, size, size);
    }
    catch ( WriterException e )
    {
      logError( "#1115 " + e );
      throw new Exception( e );
    }
    
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    // Writes PNG data straight to out, so no canvas finish step is needed here.
    MatrixToImageWriter.writeToStream(bitMatrix, "png", out);


    // Taken from the matrix, so the img tag size matches the encoded pixels one to one.
    this.width = bitMatrix.getWidth();
    this.height = bitMatrix.getHeight();
    
    return out.toByteArray();
  }

  /**
   * Prefixes "AIBarcode " so every message from this class can be found by one tag; callers add
   * their numeric tag and the exception text.
   */
  private void logError( Object errorMessage )
  {
    logger.error( "AIBarcode " + errorMessage );
  }

  /**
   * Accepts primitive arrays, any class in BarcodeObject's package or its subpackages, and classes
   * directly in java.lang, with array types checked by their element type. For example "[I",
   * "java.lang.String" and "[Ljava.lang.Integer;" pass, while "java.lang.reflect.Proxy" and
   * "java.util.HashMap" do not.
   */
  private static boolean isConfigClass( String name )
  {
    String element = name;
    // Array descriptors start with one "[" per dimension; stripping them all leaves either a
    // one-letter primitive code or an "L…;" class name.
    if (element.startsWith("["))
    {
      while (element.startsWith("["))
        element = element.substring(1);
      // A single remaining letter, as in "[[D", is a primitive element type and is accepted at
      // once.
      if (element.length() == 1)
        return true;
      // Unwraps "Lcom.x.Name;" to "com.x.Name" so the package checks below apply to the element
      // class.
      if (element.startsWith("L") && element.endsWith(";"))
        element = element.substring(1, element.length() - 1);
    }
    String configName = BarcodeObject.class.getName();
    // The prefix keeps the trailing dot, so only names inside that package or its subpackages
    // match, not another package that merely starts with the same letters.
    String configPackage = configName.substring(0, configName.lastIndexOf('.') + 1);
    if (element.startsWith(configPackage))
      return true;
    // Requires no further dot after "java.lang.", which admits "java.lang.Integer" but rejects
    // subpackages such as "java.lang.invoke.SerializedLambda".
    return element.startsWith("java.lang.") && element.indexOf('.', "java.lang.".length()) == -1;
  }
  
}
