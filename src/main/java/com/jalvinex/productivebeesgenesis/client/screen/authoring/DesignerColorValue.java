/*
 * Converts colours between packed 0xRRGGBB integers and text in hex, rgb(...) or hsv(...) form,
 * and between RGB and HSV. parse accepts the text that format produces, and each rejection it
 * detects throws IllegalArgumentException carrying the "designer.error.color" key.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import java.util.Locale;

public final class DesignerColorValue {
   private DesignerColorValue() {
   }

   public static int parse(String text) {
      // Lower-casing lets "#ABC", "0XABC" and "RGB(" through.
      String value = text.strip().toLowerCase(Locale.ROOT);
      if (!value.startsWith("#") && !value.startsWith("0x")) {
         boolean hsv = value.startsWith("hsv(");
         if ((hsv || value.startsWith("rgb(")) && value.endsWith(")")) {
            // Both prefixes are four characters. The -1 limit keeps empty trailing parts, so
            // "rgb(1,2,)" has three parts and fails on the empty one.
            String[] parts = value.substring(4, value.length() - 1).split(",", -1);
            if (parts.length != 3) {
               throw new IllegalArgumentException("designer.error.color");
            } else {
               try {
                  if (hsv) {
                     // Hue is 0..360, saturation and value 0..100 with an optional "%", each
                     // scaled to 0..1.
                     return rgb(channel(parts[0], 360, false) / 360.0F, channel(parts[1], 100, true) / 100.0F, channel(parts[2], 100, true) / 100.0F);
                  }

                  int rgb = 0;

                  for (String part : parts) {
                     float channel = channel(part, 255, false);
                     // RGB channels must be whole: "12.0" passes, "12.5" fails.
                     if (channel != Math.round(channel)) {
                        throw new IllegalArgumentException("designer.error.color");
                     }

                     // Each channel shifts in after the last, so rgb(255, 128, 0) gives 16744448.
                     rgb = rgb << 8 | (int)channel;
                  }

                  return rgb;
               } catch (NumberFormatException e) {
                  throw new IllegalArgumentException("designer.error.color", e);
               }
            }
         } else {
            throw new IllegalArgumentException("designer.error.color");
         }
      } else {
         String hex = value.substring(value.startsWith("#") ? 1 : 2);
         if (hex.matches("[0-9a-f]{3}")) {
            // Three digits double each one: "#abc" becomes "aabbcc", which is 11189196.
            hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
         }

         if (hex.matches("[0-9a-f]{6}")) {
            return Integer.parseInt(hex, 16);
         } else {
            throw new IllegalArgumentException("designer.error.color");
         }
      }
   }

   private static float channel(String part, int max, boolean percent) {
      String value = part.strip();
      if (percent && value.endsWith("%")) {
         value = value.substring(0, value.length() - 1);
      }

      float number = Float.parseFloat(value);
      // Accepts only finite numbers from 0 to max inclusive.
      if (Float.isFinite(number) && !(number < 0.0F) && !(number > max)) {
         return number;
      } else {
         throw new IllegalArgumentException("designer.error.color");
      }
   }

   /**
    * Returns hue, saturation and value each in 0..1; grey gets hue 0 and black gets saturation 0.
    */
   public static float[] hsv(int rgb) {
      float r = (rgb >> 16 & 255) / 255.0F;
      float g = (rgb >> 8 & 255) / 255.0F;
      float b = (rgb & 255) / 255.0F;
      float max = Math.max(r, Math.max(g, b));
      float delta = max - Math.min(r, Math.min(g, b));
      float hue = 0.0F;
      if (delta != 0.0F) {
         if (max == r) {
            hue = (g - b) / delta;
         } else if (max == g) {
            hue = 2.0F + (b - r) / delta;
         } else {
            hue = 4.0F + (r - g) / delta;
         }

         // The red branch can go negative; e.g. r 1, g 0, b 0.5 gives -0.5, which becomes 0.9167,
         // that is 330 degrees.
         hue = (hue / 6.0F + 1.0F) % 1.0F;
      }

      return new float[]{hue, max == 0.0F ? 0.0F : delta / max, max};
   }

   public static int rgb(float hue, float saturation, float value) {
      // Wraps any hue, negatives included, into 0..1 and splits it into six sectors; e.g. 0.5
      // gives sector 3 with fraction 0, which at full saturation and value is (0, 1, 1).
      float h = (hue % 1.0F + 1.0F) % 1.0F * 6.0F;
      int sector = (int)h;
      float fraction = h - sector;
      float p = value * (1.0F - saturation);
      float q = value * (1.0F - saturation * fraction);
      float t = value * (1.0F - saturation * (1.0F - fraction));
      float[] rgb = switch (sector) {
         case 0 -> new float[]{value, t, p};
         case 1 -> new float[]{q, value, p};
         case 2 -> new float[]{p, value, t};
         case 3 -> new float[]{p, q, value};
         case 4 -> new float[]{t, p, value};
         default -> new float[]{value, p, q};
      };
      return Math.round(rgb[0] * 255.0F) << 16 | Math.round(rgb[1] * 255.0F) << 8 | Math.round(rgb[2] * 255.0F);
   }

   public static String format(int rgb, String mode) {
      return switch (mode) {
         case "RGB" -> String.format(Locale.ROOT, "rgb(%d, %d, %d)", rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255);
         case "HSV" -> {
            float[] hsv = hsv(rgb);
            // Pure red formats as "hsv(0.00, 100.00%, 100.00%)".
            yield String.format(Locale.ROOT, "hsv(%.2f, %.2f%%, %.2f%%)", hsv[0] * 360.0F, hsv[1] * 100.0F, hsv[2] * 100.0F);
         }
         // Any mode other than RGB or HSV, "HEX" included, gives upper-case "#RRGGBB".
         default -> String.format(Locale.ROOT, "#%06X", rgb & 16777215);
      };
   }
}
