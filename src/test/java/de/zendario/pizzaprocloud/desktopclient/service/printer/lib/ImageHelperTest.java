package de.zendario.pizzaprocloud.desktopclient.service.printer.lib;

import static org.assertj.core.api.Assertions.assertThat;

import com.github.anastaciocintra.escpos.image.CoffeeImage;
import com.github.anastaciocintra.escpos.image.CoffeeImageImpl;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class ImageHelperTest {

    @Test
    void imagesAreSlicedIntoStripesOfWholeMultiplesOf24Lines() {
        CoffeeImage image = new CoffeeImageImpl(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB));

        // A 100-row image with a stripe height of 50 gives 48, 48 and the 4 rows left over,
        // because each stripe is cut down to a whole multiple of 24.
        assertThat(new ImageHelper(576, 50).sliceImage(image)).extracting(CoffeeImage::getHeight).containsExactly(48, 48, 4);
        assertThat(new ImageHelper(576, 50).sliceImage(image)).extracting(CoffeeImage::getWidth).containsOnly(100);
        // A stripe height below 24 is raised to 24, so 100 rows become four 24-row stripes plus 4
        // rows.
        assertThat(new ImageHelper(576, 10).sliceImage(image)).extracting(CoffeeImage::getHeight).containsExactly(24, 24, 24, 24, 4);
    }
}
