/*
 * Holds every watermark setting: position, opacity, rotation, type, text or image, colour, size,
 * compression, PDF implementation, language, alignment and a nested Style with frame geometry.
 * Instances come only from Builder.build, which fills defaults for unset fields except type, text
 * and image. copy() builds a new instance with its own Style but the same image stream object.
 * valid() checks the type against the text and image it needs and, for single-content types, reads
 * the image into memory and enforces the size limit.
 */
package kd.bos.fileservice.watermark;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import kd.bos.fileservice.enums.ScreenResolution;
import kd.bos.fileservice.enums.WatermarkType;

import org.apache.commons.io.IOUtils;

public class WatermarkParameter {
    //水印位置
	private String position;
    //透明度
	private Float alpha;
    //旋转角度
	private Integer rotation;
    //类型
	private Integer type;
    //图片
	private InputStream image;
    //文字
	private String text;
    //颜色
	private Color color;
    //字体大小
	private Integer size;
    //是否压缩
	private Boolean compress;
    // 水印样式
	private Style style;
	// pdf实现组件
	private String pdfImpl;
	// 语言
	private Lang lang;
	// 文字对齐
	private Alignment align;

	//枚举文字对齐方式
	public enum Alignment {
		/**
		 * When build gets no alignment, it picks Right for Arabic and Left for every other
		 * language.
		 */
		Right("align right"),
		Left("align left");

		private final String desc;

		Alignment(String desc) {
			this.desc = desc;
		}

		public String getDesc() {
			return desc;
		}
	}

    //枚举类型
    public enum Lang {
    	/**
    	 * Chinese
    	 */
    	Chinese("Chinese"),
    	/**
    	 * Arabic
    	 */
    	Arabic("Arabic");

    	private String desc;

    	Lang(String desc) {
    		this.desc = desc;
    	}

    	public String getDesc() {
    		return desc;
    	}
    }

	/** 
	 * 水印样式
	 */
	public static class Style{
		//水印轮廓宽度
		private int frameWidth = 440;
		//水印轮廓高度
		private int frameHeight = 120;
		//水印文字开始位置X, 默认0
		private int x1 = 0;
		//水印文字开始位置Y, 默认30
		private int y1 = 30;
		//水印图片结束位置X, 默认220
		private int x2 = 220;
		//水印图片结束位置Y, 默认90
		private int y2 = 90;
		//屏分辨率 默认fullHD 1920×1080
		private ScreenResolution resolution = ScreenResolution.FULL_HD;
		//是否缩放
		private boolean scale = true;

		/**
		 * Defaults: a 440×120 frame, text start (0,30) and image end (220,90), full-HD resolution,
		 * scaling on.
		 */
		public Style() {
		}

		/**修改宽度/高度，x2，y2***/
		public Style(int width, int height) {
			// y1 is still its initial 30 here, so 440×120 gives x2 = 220 and y2 = 90, the same as
			// the defaults; integer division makes 441 give 220 as well.
			this.frameWidth = width;
			this.frameHeight = height;
			x2 = width / 2;
			y2 = (height / 2) + y1;
		}

		/**修改宽度/高度，x2，y2***/
		public Style(int width, int height, ScreenResolution resolution) {
			this.frameWidth = width;
			this.frameHeight = height;
			x2 = width / 2;
			y2 = (height / 2) + y1;
			this.resolution = resolution;
		}

		/**
		 * Arguments come in the order x1, x2, y1, y2, not as x,y pairs.
		 */
		public Style(int width, int heigth, int x1, int x2, int y1, int y2) {
			this.frameWidth = width;
			this.frameHeight = heigth;
			this.x1 = x1;
			this.y1 = y1;
			this.x2 = x2;
			this.y2 = y2;
		}

		public Style(int width, int heigth, int x1, int x2, int y1, int y2, ScreenResolution resolution) {
			this.frameWidth = width;
			this.frameHeight = heigth;
			this.x1 = x1;
			this.y1 = y1;
			this.x2 = x2;
			this.y2 = y2;
			this.resolution = resolution;
		}

		public Style copy() {
			// The arguments follow the constructor's x1, x2, y1, y2 order; scale is set separately
			// because no constructor takes it.
			Style style = new Style(frameWidth, frameHeight, x1, x2, y1, y2, resolution);
			style.setScale(scale);
			return style;
		}

		public int getFrameWidth() {
			return frameWidth;
		}

		public void setFrameWidth(int frameWidth) {
			this.frameWidth = frameWidth;
		}

		public int getFrameHeight() {
			return frameHeight;
		}

		public void setFrameHeight(int frameHeight) {
			this.frameHeight = frameHeight;
		}

		public int getX1() {
			return x1;
		}

		public void setX1(int x1) {
			this.x1 = x1;
		}

		public int getY1() {
			return y1;
		}

		public void setY1(int y1) {
			this.y1 = y1;
		}

		public int getX2() {
			return x2;
		}

		public void setX2(int x2) {
			this.x2 = x2;
		}

		public int getY2() {
			return y2;
		}

		public void setY2(int y2) {
			this.y2 = y2;
		}

		public ScreenResolution getResolution() {
			return resolution;
		}

		public void setResolution(ScreenResolution resolution) {
			this.resolution = resolution;
		}

		public boolean isScale() {
			return scale;
		}

		public void setScale(boolean scale) {
			this.scale = scale;
		}

		@Override
		public String toString() {
			return "Style{" +
					"frameWidth=" + frameWidth +
					", frameHeight=" + frameHeight +
					", x1=" + x1 +
					", y1=" + y1 +
					", x2=" + x2 +
					", y2=" + y2 +
					", resolution=" + resolution +
					", isScale=" + scale +
					'}';
		}
	}

	//复制属性
	public WatermarkParameter copy() {
    	// style must be non-null here; the Style is duplicated, but the image stream is shared, so
    	// reading it through one instance consumes it for the other.
    	return new WatermarkParameter.Builder().setPosition(this.position)
				.setAlpha(this.alpha)
				.setRotation(this.rotation)
				.setType(this.type)
				.setImage(this.image)
				.setText(this.text)
				.setColor(this.color)
				.setSize(this.size)
				.setCompress(this.compress)
				.setStyle(this.style.copy())
				.setPdfImpl(this.pdfImpl)
				.setLang(this.lang)
				.setAlign(this.align)
				.build();
	}
    /**
     * 水印参数构造器
     */
    public static class Builder{
    	//水印位置
		private String position;
        //透明度
		private Float alpha;
        //旋转角度
		private Integer rotation;
        //类型
		private Integer type;
        //图片
		private InputStream image;
        //文字
		private String text;
        //颜色
		private Color color;
        //字体大小
		private Integer size;
        //是否压缩
		private Boolean compress;
        // 水印样式
		private Style style;
		// pdf实现组件
		private String pdfImpl;
		// 语言
		private Lang lang;
		// 文字对齐
		private Alignment align;

    	public Builder() {
        }

		/**
		 * Convenience constructors set only type and content; the remaining fields come from
		 * setters or from the defaults in build.
		 */
		public Builder(Integer type, String text) {
			this.type = type;
			this.text = text;
		}

		public Builder(Integer type, InputStream image) {
			this.type = type;
			this.image = image;
		}

		public Builder(Integer type, String text, InputStream image) {
			this.type = type;
			this.text = text;
			this.image = image;
		}

        public Builder setPosition(String position) {
            this.position = position;
            return this;
        }

        public Builder setAlpha(Float alpha) {
            this.alpha = alpha;
            return this;
        }

        public Builder setRotation(Integer rotation) {
            this.rotation = rotation;
            return this;
        }

        public Builder setType(Integer type) {
            this.type = type;
            return this;
        }

        public Builder setImage(InputStream image) {
            this.image = image;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setColor(Color color) {
            this.color = color;
            return this;
        }

        public Builder setSize(Integer size) {
            this.size = size;
            return this;
        }

        public Builder setCompress(Boolean compress) {
            this.compress = compress;
            return this;
        }

		public Builder setStyle(Style style) {
			this.style = style;
			return this;
		}

		public Builder setPdfImpl(String pdfImpl) {
			this.pdfImpl = pdfImpl;
			return this;
		}
		
		public Builder setLang(Lang lang) {
			this.lang = lang;
			return this;
		}

		public Builder setAlign(Alignment align) {
			this.align = align;
			return this;
		}

        /**
         * Defaults: alpha 0.1, rotation 10, empty position, black, size 12, compression on,
         * default Style, "openPDF" and Chinese. They are written back into the builder's own
         * fields, so building again from the same builder keeps them.
         */
        public WatermarkParameter build() {
			this.alpha = this.alpha==null? 0.1f: this.alpha;
			this.rotation = this.rotation == null? 10: this.rotation;
			this.position = this.position==null? "": this.position;
			this.color = this.color == null ? Color.BLACK:this.color;
			this.size = this.size == null? 12: this.size;
			this.compress = this.compress==null? true: this.compress;
			this.style = this.style == null ? new Style() : this.style;
			this.pdfImpl = this.pdfImpl == null ? "openPDF" : this.pdfImpl;
			lang = lang == null ? WatermarkParameter.Lang.Chinese : lang;
			// This runs after lang has been defaulted, so a builder with neither lang nor align
			// gets Chinese and Left.
			this.align = (this.align == null ? (lang == Lang.Arabic ? Alignment.Right : Alignment.Left) : this.align);
            // The constructor copies references only, so the built object shares the Style, Color
            // and stream objects held by the builder.
            return new WatermarkParameter(this);
        }
    }

    //参数合法性校验，不通过返回false
    public boolean valid() throws IOException {
		// type must be set; each comparison unboxes it against a WatermarkType ordinal.
		if (this.type == WatermarkType.NO_WATER.ordinal()) {
			return false;
		}
		if (WatermarkType.TEXT.ordinal() == this.type && (text == null || text.isEmpty())) {
			return false;
		}
		if (WatermarkType.IMG.ordinal() == this.type && this.image == null) {
			return false;
		}
		// Checks run in order: no watermark, text type without text, image type without image,
		// then neither text nor image for any type.
		if (((text == null || text.isEmpty()) && this.image == null)) {
			return false;
		}
		if (WatermarkType.LEFT_IMG_RIGHT_TEXT.ordinal() == this.type
				|| WatermarkType.UP_IMG_UNDER_TEXT.ordinal() == this.type
				|| WatermarkType.RIGHT_IMG_LEFT_TEXT.ordinal() == this.type) {
			// For the three mixed layouts, the result is decided here, so the image is neither
			// buffered nor size-checked.
			return (text != null && !text.isEmpty()) && this.image != null;
		}
		if (this.image != null) {
			// try-with-resources closes the original image stream after it has been fully read.
			try (InputStream in = this.image) {
				byte[] imgBytes = IOUtils.toByteArray(in);
				//如果图片水印>10M，校验失败
				if (imgBytes.length > IWatermarkHandler.LIMIT_WATER_IMG_SIZE) {
					return false;
				}
				// The image is replaced with an in-memory copy holding the bytes just read, so the
				// watermark handlers can still read it.
				this.image = new ByteArrayInputStream(imgBytes);
			}
		}
		return true;
	}

	private WatermarkParameter(Builder builder) {
    	this.position = builder.position;
    	this.alpha = builder.alpha;
    	this.rotation = builder.rotation;
    	this.type = builder.type;
    	this.image = builder.image;
    	this.text = builder.text;
    	this.color = builder.color;
    	this.size = builder.size;
    	this.compress = builder.compress;
		this.style = builder.style;
		this.pdfImpl = builder.pdfImpl;
		this.lang = builder.lang;
		this.align = builder.align;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public Float getAlpha() {
		return alpha;
	}

	public void setAlpha(Float alpha) {
		this.alpha = alpha;
	}

	public Integer getRotation() {
		return rotation;
	}

	public void setRotation(Integer rotation) {
		this.rotation = rotation;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public InputStream getImage() {
		return image;
	}

	public void setImage(InputStream image) {
		this.image = image;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public Integer getSize() {
		return size;
	}

	public void setSize(Integer size) {
		this.size = size;
	}

	public void setCompress(Boolean compress) {
		this.compress = compress;
	}

	public Boolean getCompress() {
		return this.compress;
	}

	public Style getStyle() {
		return style;
	}

	public void setStyle(Style style) {
		this.style = style;
	}

	public String getPdfImpl() {
		return pdfImpl;
	}

	public void setPdfImpl(String pdfImpl) {
		this.pdfImpl = pdfImpl;
	}

	public Lang getLang() {
		return lang;
	}

	public void setLang(Lang lang) {
		this.lang = lang;
	}

	public Alignment getAlign() {
		return align;
	}

	public void setAlign(Alignment align) {
		this.align = align;
	}

	@Override
	public String toString() {
    	// Only whether an image is present is printed, not the stream itself; color and lang must
    	// be non-null, which build guarantees unless a setter later clears them.
    	StringBuilder sb = new StringBuilder();
    	sb.append("WatermarkParameter{").append("position=\'").append(position).append('\'').append(", alpha=").append(alpha)
					.append(", rotation=").append(rotation).append(", type=").append(type)
					.append(", image is null=").append(Objects.isNull(image)).append(", text=\'")
					.append(text).append('\'').append(", color=").append(color.toString())
					.append(", size=").append(size).append(", compress=").append(compress)
					.append(", pdfImpl=").append(pdfImpl)
					.append(", lang=").append(lang.getDesc())
					.append(", style=").append(style)
					.append(", align=").append(align)
					.append('}');
    	return sb.toString();
    }
}
