/*
 * Splits an ESC/POS raster image into horizontal strips and prints each strip as its own image.
 * The constructor fixes the strip size. sliceImage cuts the strips from top to bottom at no more
 * than the allowed width. write sends the strips in that order through the given wrapper and
 * bitonal algorithm.
 */
package de.zendario.pizzaprocloud.desktopclient.service.printer.lib;

import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.image.Bitonal;
import com.github.anastaciocintra.escpos.image.CoffeeImage;
import com.github.anastaciocintra.escpos.image.EscPosImage;
import com.github.anastaciocintra.escpos.image.ImageWrapperInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImageHelper {

    private final int maxWidth;
    private final int maxHeight;

    public ImageHelper() {
        // Defaults: 576 pixels wide and strips 48 rows high.
        this(576,48);
    }

    public ImageHelper(int maxWidth, int maxHeight) {
        // The height is rounded down to a multiple of 24, with 24 as the minimum: 50 becomes 48,
        // 10 becomes 24 and 48 stays 48. The width is kept as given.
        this.maxHeight = (maxHeight<24) ? 24 : ((maxHeight%24 != 0) ? maxHeight-(maxHeight%24) : maxHeight);
        this.maxWidth = maxWidth;
    }

    public List<CoffeeImage> sliceImage(CoffeeImage coffeeImage)
    {
        List<CoffeeImage> listImages = new ArrayList<>();

        int xPoint = 0;
        int yPoint = 0;

        int x_offset = this.maxWidth;
        int y_offset = this.maxHeight;

        // Every strip starts at column 0 because xPoint never moves, so columns past maxWidth are
        // left out. For a 600x100 image with the defaults, this gives 576x48 at row 0, 576x48 at
        // row 48, then 576x4 at row 96, the last strip cut down to the rows that remain.
        do {

            if (xPoint > coffeeImage.getWidth() -1) {
                xPoint = coffeeImage.getWidth()-1;
            }
            if (xPoint + x_offset > coffeeImage.getWidth()) {
                x_offset = coffeeImage.getWidth() - xPoint;
            }

            if (yPoint >= coffeeImage.getHeight() -1) {
                yPoint = coffeeImage.getHeight()-1;
            }
            if (yPoint + y_offset > coffeeImage.getHeight()) {
                y_offset = coffeeImage.getHeight() - yPoint;
            }
            listImages.add(coffeeImage.getSubimage(
                    0,
                    yPoint,
                    x_offset,
                    y_offset));
            yPoint += y_offset;
        } while (yPoint < coffeeImage.getHeight());

        return listImages;
    }

    public void write(EscPos escPos, CoffeeImage image, ImageWrapperInterface wrapper, Bitonal bitonalAlgorithm) throws IOException {
        List<CoffeeImage> images = sliceImage(image);
        for (CoffeeImage img : images) {
            // Each strip becomes a separate image command, in top-to-bottom order.
            escPos.write(wrapper, new EscPosImage(img, bitonalAlgorithm));
        }
    }
}
