package com.valtator.manager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.List;

import javax.imageio.ImageIO;
import javax.servlet.jsp.JspWriter;

/**
 * HTML generator Class <br>
 * 
 */

public final class ReportHtmlWriter  
{
    private AIBandInfo bandInfo;
    private AIScriptManager scriptManager;
	private JspWriter out = null;
    private StringBuilder output;
    private AIreqres request;
    private AIStyleInfo styleInfo;
    private boolean vmlMode = false;
	private boolean ie9Mode = false;

	private static String escapeJsString(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '"': sb.append("\\\""); break;
				case '\'': sb.append("\\'"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '<': sb.append("\\u003C"); break;
				case '>': sb.append("\\u003E"); break;
				case '&': sb.append("\\u0026"); break;
				case '\u2028': sb.append("\\u2028"); break;
				case '\u2029': sb.append("\\u2029"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String escapeHtmlAttribute(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private void drawObject(int offsetX, int offsetY, AIDrawObj obj, AITable table) {
        try 
        {        							        
			int type = obj.getType();
			int left = obj.getLeft() - offsetX;
			int top = obj.getTop() - offsetY;

			AIObjectStyle oStyle = styleInfo.getObjectStyle(obj.style);
			if (!oStyle.show) return;

	    	AIBinData binData;
	    	String text;
	    	// 5: image, 9: background image
	    	if (type == 5 || type == 9) {
	    		if (oStyle.binData.equals("url")) {
	    			String imageUrl = "";
	    			try {
	    				String decodedUrl = URLDecoder.decode(obj.getText());
	    				if (decodedUrl.startsWith("file://")) {
	    					output.append("<img src=\"");
	    					StringBuilder fileUrl = new StringBuilder();
	    					fileUrl.append(request.getURL2());
	    					fileUrl.append(AIScriptManager.aiURL.getFlashCallTag());
	    					if (AIScriptManager.aiURL.getFlashCallTag().indexOf("?") != -1) {
	    						fileUrl.append("&nameTag=");
	    					}
	    					else {
	    						fileUrl.append("?nameTag=");
	    					}
	    					fileUrl.append(decodedUrl.substring(7));
	    					output.append(escapeHtmlAttribute(fileUrl.toString()));
	    				}
	    				else {
	    					output.append("<img src=\"");
	    					String absoluteURL = AIScriptManager.aiProps.getProperties("imageAbsoluteURL");
	    					if (oStyle.imageSource.equals("")) {
	    						imageUrl = obj.getText();
	    					}
	    					else {
	    						imageUrl = oStyle.imageSource;
	    					}
	    					if (absoluteURL == null) {
	    						if (!oStyle.absoluteURL) {
	    							// Keep only the path part of the address
	    							String[] parts = imageUrl.split("/");
	    							StringBuilder path = new StringBuilder();
	    							int start = 1;
	    							if (obj.getText().toLowerCase().indexOf("http") != -1) {
	    								start = 3;
	    							}
	    							for (int k = start; k < parts.length; k++) {
	    								path.append("/");
	    								path.append(parts[k]);
	    							}
	    							output.append(escapeHtmlAttribute(path.toString()));
	    						}
	    						else {
	    							output.append(escapeHtmlAttribute(imageUrl));
	    						}
	    					}
	    					else {
	    						output.append(escapeHtmlAttribute(imageUrl));
	    					}
	    				}
	    				int width = obj.width;
	    				int height = obj.height;
	    				BufferedImage image;
	    				if (oStyle.imgConstRate && (image = loadImage(imageUrl)) != null) {
	    					double imageWidth = image.getWidth() * 72.0 / 96.0;
	    					double imageHeight = image.getHeight() * 72.0 / 96.0;
	    					double scale = getImageScale(obj, image);
	    					width = (int)(imageWidth * scale);
	    					height = (int)(imageHeight * scale);
	    					String imageAlign = getImageAlign(oStyle.imgAlign);
	    					int alignX = Integer.parseInt(imageAlign.substring(0, 1));
	    					int alignY = Integer.parseInt(imageAlign.substring(2));
	    					left = alignHorizontal(alignX, left, obj.width, width);
	    					top = alignVertical(alignY, top, obj.height, height);
	    				}
	    				output.append("\"");
	    				output.append(" alt=\" \" style=\"position:absolute;left:").append(left).append("pt;top:").append(top).append("pt;");
	    				output.append("width:").append(width).append("pt;height:").append(height).append("pt");
	    				if (type == 9) {
	    					if (oStyle.imageZIndex.equals("")) {
	    						output.append(";z-index:-9\"/>\r\n");
	    					}
	    					else {
	    						int zIndex = AIFunction.atoi(oStyle.imageZIndex);
	    						if (zIndex != 0) {
	    							output.append(";z-index:").append(zIndex).append("\"/>\r\n");
	    						}
	    						else {
	    							output.append(";z-index:-9\"/>\r\n");
	    						}
	    					}
	    				}
	    				else if (oStyle.imageZIndex.equals("")) {
	    					output.append(";z-index:10\"/>\r\n");
	    				}
	    				else {
	    					int zIndex = AIFunction.atoi(oStyle.imageZIndex);
	    					if (zIndex != 0) {
	    						output.append(";z-index:").append(zIndex).append("\"/>\r\n");
	    					}
	    					else {
	    						output.append(";z-index:10\"/>\r\n");
	    					}
	    				}
	    			} catch (java.lang.Exception e) {
	    				logError("#1043 " + e);
	    			}
	    		}
	    		else if (oStyle.binData.equals("stream")) {
	    			text = obj.getText();
	    			byte []imageBytes = null;
	    			try {
	    				imageBytes = Base64.decode(text.replaceAll("\r\n", "").getBytes());
	    			} catch (java.lang.Exception e) {
	    				logError("#1045 " + e);
	    			}
	    			int width = obj.width;
	    			int height = obj.height;
	    			BufferedImage image;
	    			if (oStyle.imgConstRate && (image = ImageIO.read(new ByteArrayInputStream(imageBytes))) != null) {
	    				double imageWidth = image.getWidth() * 72.0 / 96.0;
	    				double imageHeight = image.getHeight() * 72.0 / 96.0;
	    				double scale = getImageScale(obj, image);
	    				width = (int)(imageWidth * scale);
	    				height = (int)(imageHeight * scale);
	    				String imageAlign = getImageAlign(oStyle.imgAlign);
	    				int alignX = Integer.parseInt(imageAlign.substring(0, 1));
	    				int alignY = Integer.parseInt(imageAlign.substring(2));
	    				left = alignHorizontal(alignX, left, obj.width, width);
	    				top = alignVertical(alignY, top, obj.height, height);
	    			}
	    			String fileName = createImageFileName();
	    			String imagePath = AIScriptManager.aiURL.getImagePath();
	    			String nameTag = AICipherAES128.encrypt(imagePath + fileName);
	    			StringBuilder imageUrl = new StringBuilder();
	    			imageUrl.append(request.getURL2());
	    			imageUrl.append(AIScriptManager.aiURL.getFlashCallTag());
	    			if (AIScriptManager.aiURL.getFlashCallTag().indexOf("?") != -1) {
	    				imageUrl.append("&nameTag=");
	    			}
	    			else {
	    				imageUrl.append("?nameTag=");
	    			}
	    			imageUrl.append(nameTag);
	    			try {
	    				FileOutputStream fileStream = new FileOutputStream(imagePath + fileName);
	    				fileStream.write(imageBytes);
	    				fileStream.close();
	    			} catch (java.lang.Exception e) {
	    				logError("#1055 " + e);
	    			}
	    			output.append("<img src=\"");
	    			output.append(escapeHtmlAttribute(imageUrl.toString()));
	    			output.append("\"");
	    			output.append(" alt=\" \" style=\"position:absolute;left:").append(left).append("pt;top:").append(top).append("pt;");
	    			output.append("width:").append(width).append("pt;height:").append(height).append("pt");
	    			if (type == 9) {
	    				output.append(";z-index:-9\"/>\r\n");
	    			}
	    			else if (oStyle.imageZIndex.equals("")) {
	    				output.append(";z-index:10\"/>\r\n");
	    			}
	    			else {
	    				int zIndex = AIFunction.atoi(oStyle.imageZIndex);
	    				if (zIndex != 0) {
	    					output.append(";z-index:").append(zIndex).append("\"/>\r\n");
	    				}
	    				else {
	    					output.append(";z-index:10\"/>\r\n");
	    				}
	    			}
	    		}
	    		else if (oStyle.binData.equals("file")) {
	    			obj.getText();
	    		}
	    		else {
	    			binData = styleInfo.getBinData(oStyle.binData);
	    			if (binData == null) return;
	    			byte []imageBytes = null;
	    			try {
	    				imageBytes = Base64.decode(binData.data.replaceAll("\r\n", "").getBytes());
	    			} catch (java.lang.Exception e) {
	    				logError("#1001 " + e);
	    			}
	    			int width = obj.width;
	    			int height = obj.height;
	    			BufferedImage image;
	    			if (oStyle.imgConstRate && (image = ImageIO.read(new ByteArrayInputStream(imageBytes))) != null) {
	    				double imageWidth = image.getWidth() * 72.0 / 96.0;
	    				double imageHeight = image.getHeight() * 72.0 / 96.0;
	    				double scale = getImageScale(obj, image);
	    				width = (int)(imageWidth * scale);
	    				height = (int)(imageHeight * scale);
	    				String imageAlign = getImageAlign(oStyle.imgAlign);
	    				int alignX = Integer.parseInt(imageAlign.substring(0, 1));
	    				int alignY = Integer.parseInt(imageAlign.substring(2));
	    				left = alignHorizontal(alignX, left, obj.width, width);
	    				top = alignVertical(alignY, top, obj.height, height);
	    			}
	    			String fileName = createImageFileName();
	    			String imagePath = AIScriptManager.aiURL.getImagePath();
	    			String nameTag = AICipherAES128.encrypt(imagePath + fileName);
	    			StringBuilder imageUrl = new StringBuilder();
	    			imageUrl.append(request.getURL2());
	    			imageUrl.append(AIScriptManager.aiURL.getFlashCallTag());
	    			if (AIScriptManager.aiURL.getFlashCallTag().indexOf("?") != -1) {
	    				imageUrl.append("&nameTag=");
	    			}
	    			else {
	    				imageUrl.append("?nameTag=");
	    			}
	    			imageUrl.append(nameTag);
	    			try {
	    				FileOutputStream fileStream = new FileOutputStream(imagePath + fileName);
	    				fileStream.write(imageBytes);
	    				fileStream.close();
	    			} catch (java.lang.Exception e) {
	    				logError("#1020 " + e);
	    			}
	    			output.append("<img src=\"");
	    			output.append(escapeHtmlAttribute(imageUrl.toString()));
	    			output.append("\"");
	    			output.append(" alt=\" \" style=\"position:absolute;left:").append(left).append("pt;top:").append(top).append("pt;");
	    			output.append("width:").append(width).append("pt;height:").append(height).append("pt");
	    			if (type == 9) {
	    				output.append(";z-index:-9\"/>\r\n");
	    			}
	    			else if (oStyle.imageZIndex.equals("")) {
	    				output.append(";z-index:10\"/>\r\n");
	    			}
	    			else {
	    				int zIndex = AIFunction.atoi(oStyle.imageZIndex);
	    				if (zIndex != 0) {
	    					output.append(";z-index:").append(zIndex).append("\"/>\r\n");
	    				}
	    				else {
	    					output.append(";z-index:10\"/>\r\n");
	    				}
	    			}
	    		}
	    		try {
	    			out.print(output.toString());
	    		}
	    		catch(java.lang.Exception e) {
	    			logError("#9991 " + e);
	    		}
	    		output.setLength(0);
	    	}
	    	else if(type == 9) 
	    	{
				output.append("<div style=\"background: url('");
				output.append(obj.getText()).append("')");
				output.append(";position:absolute;left:").append(left).append("pt;top:").append(top).append("pt;");
				output.append("width:").append(obj.width).append("pt;height:").append(obj.height).append("pt;"); 
				output.append("background-size:contain;");
				output.append("-webkit-background-size:contain;");
				output.append("-moz-background-size:contain;");
				output.append(";z-index:-9\">\r\n");
				output.append("</div>\r\n");
            	try {
                    out.print(output.toString());
                }
                catch(java.io.IOException e) {
                	logError("#9992 " + e);
                }
				output.setLength(0);	    	
			}
	    	else if (type == 6)
	    	{
				binData = styleInfo.getBinData(oStyle.binData);
            	text = obj.getText();
            	if (binData == null) return;
            	String chartEngine;
            	if (binData.type == 2 || binData.type == 6) { 
            		chartEngine = "JFreeChart";
            	}
            	else if (binData.type == 7) {
            		chartEngine = "ChartDirector";
            	}
            	else {
            		chartEngine = "AIChart";
            	}
            	
            	if(scriptManager.reportFile != null) {
            		String chartType = "png";
            		if(chartEngine.equals("JFreeChart") || chartEngine.equals("AIChart"))
            			chartType = "jpeg";
                    output.append(String.format("<img src='data:image/%s;base64,%s' " +
                    		"alt=' ' style='position:absolute;left:%dpt;top:%dpt;z-index:20'/>\r\n", chartType, obj.value, left, top));
            		out.print(output.toString());
            		output.setLength(0);
            		return;
            	}
            	
            	if (chartEngine.indexOf("JFreeChart") != -1) {
            		JFreeChartImage jfreeChartImage = new JFreeChartImage(left, top, obj.width, obj.height, text, binData.data, request, oStyle, styleInfo, obj.getName());
    	            try {
    	        		output.append(jfreeChartImage.render("URL"));
    	            } catch (java.lang.Exception e) {
    	            	logError("#9993 " + e);
                        return;
    	            }
            	}
            	else if(chartEngine.indexOf("ChartDirector") != -1) {            		
            		ChartDirectorImage chartDirectorImage = new ChartDirectorImage(left, top, obj.width, obj.height, text, binData.data, request, oStyle, styleInfo, obj.getName());
    	            try {
    	        		output.append(chartDirectorImage.render("URL"));
    	            } catch (java.lang.Exception e) {
    	            	logError("#9993 " + e);
    	            	return;
    	            }
            	} else {
                	GenericChartImage generalImage = new GenericChartImage(left, top, obj.width, obj.height, text, binData.data, request, oStyle, styleInfo, obj.getName());
    	            try {
    	        		output.append(generalImage.render("URL"));
    	            } catch (java.lang.Exception e) {
    	            	logError("#9993 " + e);
    	            	return;
    	            }
            	}
            	boolean isVmlMode = vmlMode;
                try {
                    out.print(output.toString());
                }
                catch(java.io.IOException e) {
                	logError("#9995 " + e);
                }
				output.setLength(0);
	    	}
        	else if(type == 7) {
        		binData = styleInfo.getBinData(oStyle.binData);
            	text = obj.getText();
            	if (binData == null) return;

            	if(scriptManager.reportFile != null) {
                    output.append(String.format("<img src='data:image/%s;base64,%s' " +
                    		"alt=' ' style='position:absolute;left:%dpt;top:%dpt;width:%dpt;height:%dpt;z-index:30'/>\r\n",
                    		"jpeg", obj.value, left, top, obj.getWidth(), obj.getHeight()));
            		out.print(output.toString());
            		output.setLength(0);
            		return;
            	}
            					
            	AIChartImage chartImage = new AIChartImage(left, top, obj.width, obj.height, text, binData.data, request);
                try {
            		output.append(chartImage.render("URL"));
                } catch (java.lang.Exception e) {
                	logError("#9996 " + e);
                }                
            	try {
	                out.print(output.toString());
	            }
	            catch(java.io.IOException e) {
	            	logError("#9997 " + e);
	            }                

	            output.setLength(0);	    	
        	}
        	else 
	    	{ List textLineInfo = obj.getTextLineInfo(styleInfo);
				AIParaShape paraShape;
				AICharShape charShape;
				AIBorderShape borderShape; 
				int fillColor;

		    	borderShape = styleInfo.getBorderShape(oStyle.borderShape);
	            fillColor = oStyle.fillColor;

			    double lineWidth = borderShape.width;

			    if (lineWidth == 0) {
					if (borderShape.type == 8) lineWidth = 3;
					else lineWidth = 1;
			    }
			    else {
					lineWidth = lineWidth + 1;
			    }
			    DecimalFormat np = new DecimalFormat("0.00");

			    // Shape types: 1 rectangle, 2 round rectangle, 3 ellipse, 4 line; coordinates go from pt to px (96/72)
			    if (type == 1)
				{
					if (vmlMode) {
						output.append("<v:rect style=\"position:absolute;");
						output.append("left:").append(left).append("pt;top:").append(top).append("pt;");
						output.append("width:").append(obj.width).append("pt;height:").append(obj.height).append("pt;z-index:40"); 
						if (textLineInfo != null) {
							output.append(";mso-wrap-style:tight").append("\"");
						}
						else {
							output.append("\"");
						}
						if (fillColor == -1) output.append(" filled=\"f\""); 
						else {
							output.append(" fillcolor=\"").append(AIFunction.getRGBString(fillColor)).append("\"");
						}
						if (borderShape.type == 0) {
							output.append(" stroked=\"f\">\r\n"); 
						}					
						else {
							output.append(" strokecolor=\"").append(AIFunction.getRGBString(borderShape.lineColor)).append("\"").append(" strokeweight=\"").append(lineWidth).append("pt\">\r\n");
						}					
						if (borderShape.type == 3) {
							output.append("<v:stroke dashstyle=\"dot\" />");
						}
						else if (borderShape.type == 4 || borderShape.type == 5) {
							output.append("<v:stroke dashstyle=\"dash\" />");
						}
					}
					else {
			        	if (borderShape.type != 0) {
				        	output.append("drawRect2(").append(np.format(left * 96.0/72.0)).append(", ").append(np.format(top * 96.0/ 72.0)).append(", ");
				        	output.append(np.format(obj.width * 96.0/72.0)).append(", ").append(np.format(obj.height * 96.0/72.0)).append(", ");
				        	output.append(np.format(lineWidth*96.0/72.0)).append(", ");
				        	output.append("\"").append(AIFunction.getRGBString(borderShape.lineColor)).append("\", ");
				            if (fillColor == -1) {
				                output.append("\"\",").append(borderShape.type).append(");\r\n");				                    
				            }
				            else {
				                output.append("\"").append(AIFunction.getRGBString(fillColor)).append("\",").append(borderShape.type).append(");\r\n");
				            }
			        	}
					}
			    }
			    else if (type == 2)
				{
					int arcSize = oStyle.arcSize; 
					if (vmlMode) {
						arcSize = arcSize * 100;
						if (obj.width < obj.height)	arcSize = arcSize / (obj.width << 1);
						else arcSize = arcSize / (obj.height << 1);
						
						if (arcSize > 50) arcSize = 50;
	
						output.append("<v:roundrect style=\"position:absolute;");
						output.append("left:").append(left).append("pt;top:").append(top).append("pt;");
						output.append("width:").append(obj.width).append("pt;height:").append(obj.height).append("pt;z-index:40");
						if (textLineInfo != null) {
							output.append(";mso-wrap-style:tight").append("\"");
						}
						else {
							output.append("\"");
						}
						output.append(" arcsize=\"#").append((double)arcSize/100).append("\"");
						if (fillColor == -1) output.append(" filled=\"f\"");
						else {
							output.append(" fillcolor=\"").append(AIFunction.getRGBString(fillColor)).append("\"");
						}
						if (borderShape.type == 0) {
							output.append(" stroked=\"f\">\r\n"); 
						}					
						else {
							output.append(" strokecolor=\"").append(AIFunction.getRGBString(borderShape.lineColor)).append("\"").append(" strokeweight=\"").append(lineWidth).append("pt\">\r\n");
						}			
				
						if (borderShape.type == 3) {
							output.append("<v:stroke dashstyle=\"dot\" />");
						}
						else if (borderShape.type == 4 || borderShape.type == 5) {
							output.append("<v:stroke dashstyle=\"dash\" />");
						}
					}
					else {
					    	output.append("drawRoundRect2(").append(np.format(left * 96.0/72.0)).append(", ").append(np.format(top * 96.0/ 72.0)).append(", ");
					    	output.append(np.format(obj.width * 96.0/72.0)).append(", ").append(np.format(obj.height * 96.0/72.0)).append(", ");
					    	output.append(np.format(arcSize*96.0/72.0/2)).append(", ");
					    	output.append(np.format(lineWidth*96.0/72.0)).append(", ");
			        		if (borderShape.type == 0) {
						    	output.append("\"\", ");
			        		}
			        		else {
						    	output.append("\"").append(AIFunction.getRGBString(borderShape.lineColor)).append("\", ");
			        		}
				            if (fillColor == -1) {
				                output.append("\"\",").append(borderShape.type).append(");\r\n");				                    
				            }
				            else {
				                output.append("\"").append(AIFunction.getRGBString(fillColor)).append("\",").append(borderShape.type).append(");\r\n");
				            }
					}
			    }
			    else if (type == 3)
				{
					if (vmlMode) {
						output.append("<v:oval style=\"position:absolute;");
						output.append("left:").append(left).append("pt;top:").append(top).append("pt;");
						output.append("width:").append(obj.width).append("pt;height:").append(obj.height).append("pt;z-index:40");
						if (textLineInfo != null) {
							output.append(";mso-wrap-style:tight").append("\"");
						}
						else {
							output.append("\"");
						}
						if (fillColor == -1) output.append(" filled=\"f\"");
						else {
							output.append(" fillcolor=\"").append(AIFunction.getRGBString(fillColor)).append("\"");
						}
						if (borderShape.type == 0) {
							output.append(" stroked=\"f\">\r\n"); 
						}					
						else {
							output.append(" strokecolor=\"").append(AIFunction.getRGBString(borderShape.lineColor)).append("\"").append(" strokeweight=\"").append(lineWidth).append("pt\">\r\n");
						}
						if (borderShape.type == 3) {
							output.append("<v:stroke dashstyle=\"dot\" />");
						}
						else if (borderShape.type == 4 || borderShape.type == 5) {
							output.append("<v:stroke dashstyle=\"dash\" />");
						}
					}
					else {
				    	output.append("drawEllipse2(").append(np.format(left * 96.0/72.0)).append(", ").append(np.format(top * 96.0/ 72.0)).append(", ");
				    	output.append(np.format(obj.width * 96.0/ 72.0)).append(", ").append(np.format(obj.height * 96.0/ 72.0)).append(", ");
				    	output.append(np.format(lineWidth*96.0/72.0)).append(", ");
		        		if (borderShape.type == 0) {
					    	output.append("\"\", ");
		        		}
		        		else {
					    	output.append("\"").append(AIFunction.getRGBString(borderShape.lineColor)).append("\", ");
		        		}
			            if (fillColor == -1) {
			                output.append("\"\",").append(borderShape.type).append(");\r\n");				                    
			            }
			            else {
			                output.append("\"").append(AIFunction.getRGBString(fillColor)).append("\",").append(borderShape.type).append(");\r\n");
			            }
					}
			    }
			    else if (type == 4)
				{
				  int toX = obj.left + obj.width - offsetX;
				  int toY = obj.top + obj.height - offsetY;
				  boolean isFlip;
				  isFlip = oStyle.flip;
					if (vmlMode) {
						output.append("<v:line style=\"position:absolute;");
						output.append("left:").append("0pt;top:").append("0pt;");
						output.append("width:").append(obj.width).append("pt;height:").append(obj.height).append("pt;"); 
						if (isFlip) output.append("flip:y;");
						output.append("z-index:40\"");
						output.append(" from=\"").append(left).append("pt,").append(top).append("pt\" to=\"").append(toX).append("pt,").append(toY).append("pt\"");
						if (borderShape.type == 0) {
							output.append(" stroked=\"f\" o:insetmode=\"auto\">\r\n"); 
						}					
						else {
							output.append(" strokecolor=\"").append(AIFunction.getRGBString(borderShape.lineColor)).append("\"").append(" strokeweight=\"").append(lineWidth).append("pt\" o:insetmode=\"auto\">\r\n");
						}			
				
						if (borderShape.type == 3) {
							output.append("<v:stroke dashstyle=\"dot\" />");
						}
						else if (borderShape.type == 4 || borderShape.type == 5) {
							output.append("<v:stroke dashstyle=\"dash\" />");
						}
					}
					else {
						if (isFlip) {
					    	output.append("drawLine2(").append(np.format(left * 96.0/72.0)).append(", ").append(np.format(toY * 96.0/ 72.0)).append(", ");
					    	output.append(np.format(toX * 96.0/72.0)).append(", ").append(np.format(top * 96.0/ 72.0)).append(", ");
						}
						else {
					    	output.append("drawLine2(").append(np.format(left * 96.0/72.0)).append(", ").append(np.format(top * 96.0/ 72.0)).append(", ");
					    	output.append(np.format(toX * 96.0/72.0)).append(", ").append(np.format(toY * 96.0/ 72.0)).append(", ");					
						}
				    	output.append(np.format(lineWidth*96.0/72.0)).append(", ");
		        		if (borderShape.type == 0) {
					    	output.append("\"\");\r\n");
		        		}
		        		else {
					    	output.append("\"").append(AIFunction.getRGBString(borderShape.lineColor)).append("\");\r\n");
		        		}
					}					
			    }

			    if (textLineInfo != null && textLineInfo.isEmpty() == false) 
				{ int paraCount = textLineInfo.size();
					TextParagraph para;
					TextRun run;
					double textHeight = 0;
					
					paraShape = styleInfo.getParaShape(oStyle.paraShape);
						
					for (int k = 0; k < paraCount; k++) { 
						if(k == paraCount - 1) 
							textHeight += ((TextParagraph)textLineInfo.get(k)).width;  
						else 
							textHeight += ((TextParagraph)textLineInfo.get(k)).width * paraShape.lineSpacing / 100.0F; 
					}
	

					if (vmlMode) {
						double topoffset = 0, rightoffset = 0, leftoffset = 0, bottomoffset = 0;
					    if (type == 1) {
							bottomoffset = 2;
							topoffset = 2;
							rightoffset = 2;
							leftoffset = 2;							
							if (oStyle.vertAlign == 1) {
								topoffset = 2 + ((double)obj.height - textHeight)/2;
							}
							else if (oStyle.vertAlign == 2) {
								topoffset = 2 + (obj.height - textHeight);
							}						
					    }
					    else if (type == 2) {
					    	if (oStyle.arcSize < 12) {
								bottomoffset = 2;
								topoffset = 2;
								rightoffset = 2;
								leftoffset = 2;								
					    	}
					    	else {
								bottomoffset = (double)oStyle.arcSize/6;
								topoffset = (double)oStyle.arcSize/6;
								rightoffset = (double)oStyle.arcSize/6;
								leftoffset = (double)oStyle.arcSize/6;
					    	}
							if (oStyle.vertAlign == 1) {
								topoffset = topoffset + ((double)obj.height - (double)oStyle.arcSize/3 - textHeight)/2;
							}
							else if (oStyle.vertAlign == 2) {
								topoffset = topoffset + (obj.height - (double)oStyle.arcSize/3 - textHeight);
							}						
					    }
					    else if (type == 3) {
					    	if (obj.width < 12) {
								rightoffset = 2;
								leftoffset = 2;
					    	}
					    	else {
								leftoffset = rightoffset = (double)obj.width/6;
					    	}

					    	if (obj.height < 12) {
								bottomoffset = 2;
								topoffset = 2;
					    	}
					    	else {
								topoffset = bottomoffset = (double)obj.height/6;
					    	}
							if (oStyle.vertAlign == 1) {
								topoffset = topoffset + ((double)obj.height*2/3 - textHeight)/2;
							}
							else if (oStyle.vertAlign == 2) {
								topoffset = topoffset + ((double)obj.height*2/3 - textHeight);
							}			
					    }					
						output.append("  <v:textbox inset=\"").append(leftoffset).append("pt,").append(topoffset).append("pt,").append(rightoffset).append("pt,").append(bottomoffset).append("pt\">\r\n");
						if (paraShape.align == 1) {
							output.append("   <div style='text-align:center;z-index:40;'>\r\n");
						}
						else if (paraShape.align == 2) {
							output.append("   <div style='text-align:right;z-index:40;'>\r\n");
						}
						else {
							output.append("   <div style='text-align:left;z-index:40;'>\r\n");
						}

						int chCount1;
						for (int j1 = 0; j1 < paraCount; j1++) { 						
					    	para = (TextParagraph)textLineInfo.get(j1);
					    	chCount1 = para.getRunCount();
							for (int k1 = 0; k1 < chCount1; k1++) {
								run = para.getRun(k1);
								charShape = styleInfo.getCharShape(run.getStyle());
		
				            	float emSize = (float) (charShape.height * 96.0/72.0);
				            	if (charShape.height == 8) {
				            		emSize = 11.0f;
				            	}

								StringBuilder style = new StringBuilder();
								style.append("color:").append(AIFunction.getRGBString(charShape.fontColor)).append(";");
								if(AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
									style.append("font-size:").append(String.format("%.0f", emSize)).append("px;");
								}								
								else
									style.append("font-size:").append(np.format(charShape.height)).append("pt;");
								if (charShape.bold) {
									style.append("font-weight:700;");
								}
								if (charShape.italic) {
									style.append("font-style:italic;");
								}
								if (charShape.underline) {
									style.append("text-decoration:underline;text-underline-style:single;");
								}
								style.append("font-family:").append(escapeHtmlAttribute(styleInfo.getFontFace(charShape.fontface)));
								
								output.append("   <font style=\"").append(style).append("\">");
								if(AIScriptManager.aiProps.getProperties("WYSIWYG") != null)
									output.append(AIFunction.trimRight(run.getText().replaceAll("&", "&amp").replaceAll(" ", "&nbsp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;")));
								else
									output.append(run.getText().replaceAll("&", "&amp").replaceAll(" ", "&nbsp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
								output.append("</font>\r\n");
							} 
							if (j1 < (paraCount - 1) || para.wrapped) {
								output.append("<br/>");
					    	}
						} 
						output.append("   </div>\r\n").append("  </v:textbox>\r\n");
					}
					else {
						int curLeft = 0;
						int temp;
						int curTop = 0;
						if (paraShape.align != 0) {
							int alignType = paraShape.align;
						}

					    if (oStyle.vertAlign == 0) {
							curTop = top + paraShape.topMargin;
					    }
						else if (oStyle.vertAlign == 2) {
							temp = (int)obj.top + obj.height - offsetY;
							curTop = (int)(temp - textHeight - paraShape.bottomMargin);
							if (curTop < top) {
								curTop = top + paraShape.topMargin;
							}
						}						
						else {
							curTop = (int)(top + ((double)obj.height - textHeight)/2); 
							if (curTop < top) {
								curTop = top + paraShape.topMargin;
							}
						}

						if (fillColor != -1 && type != 2 && type != 3) {
							output.append("fillColor(").append(np.format(left * 96.0/ 72.0)).append(", ");
							output.append(np.format(top*96.0/72.0)).append(",").append(np.format(obj.width*96.0/72.0)).append(",").append(np.format(obj.height*96.0/72.0)).append(",");
							output.append("\"").append(AIFunction.getRGBString(fillColor)).append("\");\r\n");
						}								

						boolean rotatedText = false;
					    if (paraShape.rotation != 0) {
					    	rotatedText = true;
							output.append("setRotation(").append(-paraShape.rotation).append(");\r\n");
					    }
					    if (rotatedText) {
				        	output.append(buildDrawTextCommands(oStyle, textLineInfo, left + 2, top + 2, obj.width - 4, obj.height - 4));
					    	output.append("setRotation(").append(paraShape.rotation).append(");\r\n");
							// Write out and clear the buffer
							out.print(output.toString());
							output.setLength(0);
							return;
					    }

						int chCount1;
						for (int j1 = 0; j1 < paraCount; j1++) { 
					    	para = (TextParagraph)textLineInfo.get(j1);
					    	chCount1 = para.getRunCount();
					    	if (paraShape.align == 0 || paraShape.align == 3 || paraShape.align == 4) {
						    	curLeft = left + paraShape.leftMargin;
					    	}
					    	else if (paraShape.align == 2) {
						    	curLeft = left + obj.width - (int)para.indent - paraShape.rightMargin;
					    	}
							else {
								curLeft = left + (int)(obj.width - (int)para.indent)/ 2;
							}

							for (int k1 = 0; k1 < chCount1; k1++) {
								run = para.getRun(k1);
								charShape = styleInfo.getCharShape(run.getStyle());
								String font = "";
								String bUnderline = "false";
								if (charShape.italic) {
									font = "italic ";
								}
								if (charShape.bold) {
									font = font + "bold ";
								}
								if (charShape.underline) {
									bUnderline = "true";
								}
						
								if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null) {
								    if (charShape.fontScript == 1 || charShape.fontScript == 2) 				    	
								    	font = font + charShape.height * 0.7 + "pt ";
									else
								    	font = font + charShape.height + "pt ";
								}
								else {
								    if (charShape.fontScript == 1 || charShape.fontScript == 2) 				    	
								    	font = font + charShape.height * 0.7 + "pt ";
									else
								    	font = font + charShape.height + "pt ";
								}
							    font = font + "'" + styleInfo.getFontFace(charShape.fontface) + "'";
								String fontColor = AIFunction.getRGBString(charShape.fontColor);
								String align = "left";							

								output.append("drawText(").append(np.format(curLeft * 96.0/72.0)).append(", ");
								
								if (charShape.fontScript == 1) {
									temp = (int)(charShape.height/2);
									output.append(np.format((curTop + temp) *96.0/72.0)).append(", ");
								}
							    else if (charShape.fontScript == 2) {
				                	temp = (int)(charShape.height/4);
									output.append(np.format((curTop - temp) * 96.0/72.0)).append(", ");
							    }
								else {
									output.append(np.format(curTop * 96.0/72.0)).append(", ");
								}
 								if (AIScriptManager.aiProps.getProperties("WYSIWYG") != null) { 
						        	output.append("\"").append(escapeJsString(AIFunction.trimRight(run.getText()))).append("\", \"").append(escapeJsString(font));
								}
								else {
						        	output.append("\"").append(escapeJsString(run.getText())).append("\", \"").append(escapeJsString(font));
								}

								output.append("\", \"").append(fontColor).append("\", ").append("\"").append(align).append("\", \"").append(bUnderline).append("\", ");
								output.append("\"").append(charShape.height).append("\"");
		        				output.append(");\r\n");
								curLeft = (int)(curLeft + run.spacing);
							} 
							curTop = (int)(curTop + para.width * paraShape.lineSpacing / 100.0F);
					    } 
					} 
				}			    

				if (vmlMode) {
				    if (type == 1) {
				    	output.append("</v:rect>\r\n");
				    }
				    else if (type == 2) {
				    	output.append("</v:roundrect>\r\n");
				    }				
				    else if (type == 3) {
				    	output.append("</v:oval>\r\n");
				    }				
				    else if (type == 4) {
				    	output.append("</v:line>\r\n");
				    }				
				}
            	try {
	                out.print(output.toString());
	            }
	            catch(java.io.IOException e) {
	            	logError("#9998 " + e);
	            }                
	            output.setLength(0);	    	

	    	}
	    	
	    	if (type == 5 || type == 9) {
				if (oStyle.borderShape != 0) { 
					drawBorders(offsetX, offsetY, obj, table);
            	}
				else if (oStyle.leftBorder != 0 || oStyle.topBorder != 0 ||
					oStyle.rightBorder != 0 || oStyle.bottomBorder != 0 ) {
					drawBorders(offsetX, offsetY, obj, table);
            	}
            	try {
                    out.print(output.toString());
                }
	            catch(java.io.IOException e) {
	            	logError("#9998-2 " + e);
	            }
	            output.setLength(0);	    	

        	}
        }
        catch(Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    } 
}
