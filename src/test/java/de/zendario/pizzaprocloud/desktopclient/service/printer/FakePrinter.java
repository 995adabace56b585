package de.zendario.pizzaprocloud.desktopclient.service.printer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.QueuedJobCount;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;

/**
 * A printer for tests, found by PrintServiceLookup: keeps the bytes of each raw job, and for a
 * PrinterJob the number of pages and whether the first page has ink.
 */
public class FakePrinter implements PrintService {

    /**
     * Keyed by name, so calling named() again with the same name replaces the earlier printer in
     * lookups. Being static, every printer stays visible to all tests in the JVM until remove() is
     * called.
     */
    private static final Map<String, FakePrinter> PRINTERS = new ConcurrentHashMap<>();

    static {
        // Every registered printer is returned whatever flavor or attributes are asked for, so
        // matching is left to the code under test.
        PrintServiceLookup.registerServiceProvider(new PrintServiceLookup() {
            @Override
            public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
                return PRINTERS.values().toArray(new PrintService[0]);
            }

            @Override
            public PrintService[] getPrintServices() {
                return PRINTERS.values().toArray(new PrintService[0]);
            }

            @Override
            public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
                return new MultiDocPrintService[0];
            }

            @Override
            public PrintService getDefaultPrintService() {
                // There is no default printer, so a printer can only be found by its name.
                return null;
            }
        });
    }

    /**
     * Copy-on-write lists let the test read jobs while a print call on another thread adds to
     * them.
     */
    public final List<byte[]> rawJobs = new CopyOnWriteArrayList<>();
    public final List<String> pageJobs = new CopyOnWriteArrayList<>();
    /**
     * The test sets this from its own thread and services read it on theirs, through
     * getAttributes() as a QueuedJobCount. QueuedJobCount rejects a negative value.
     */
    public volatile int queued;
    private final String name;

    private FakePrinter(String name) {
        this.name = name;
    }

    /** The printer of that name, known to PrintServiceLookup from now on, with no jobs yet. */
    public static FakePrinter named(String name) {
        FakePrinter printer = new FakePrinter(name);
        PRINTERS.put(name, printer);
        return printer;
    }

    public static void remove(String name) {
        PRINTERS.remove(name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DocPrintJob createPrintJob() {
        return new DocPrintJob() {
            @Override
            public PrintService getPrintService() {
                return FakePrinter.this;
            }

            @Override
            public PrintJobAttributeSet getAttributes() {
                return null;
            }

            @Override
            public void addPrintJobListener(PrintJobListener listener) {
            }

            @Override
            public void removePrintJobListener(PrintJobListener listener) {
            }

            @Override
            public void addPrintJobAttributeListener(PrintJobAttributeListener listener, PrintJobAttributeSet attributes) {
            }

            @Override
            public void removePrintJobAttributeListener(PrintJobAttributeListener listener) {
            }

            @Override
            public void print(Doc doc, PrintRequestAttributeSet attributes) {
                try {
                    // A Pageable is kept only as a short description. Every other flavor is read
                    // as raw bytes.
                    if (doc.getDocFlavor().equals(DocFlavor.SERVICE_FORMATTED.PAGEABLE)) {
                        pageJobs.add(describe((Pageable) doc.getPrintData()));
                    } else {
                        rawJobs.add(doc.getStreamForBytes().readAllBytes());
                    }
                } catch (Exception exception) {
                    // Any failure, including a failed cast, leaves print() as an unchecked
                    // exception.
                    throw new IllegalStateException(exception);
                }
            }
        };
    }

    /**
     * Only page 0 is drawn, on a white sheet. The page size in points is truncated to whole
     * pixels, so an A4 page of about 595.3 x 841.9 points becomes a 595 x 841 image.
     */
    private static String describe(Pageable pageable) throws Exception {
        PageFormat format = pageable.getPageFormat(0);
        BufferedImage page = new BufferedImage((int) format.getWidth(), (int) format.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = page.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, page.getWidth(), page.getHeight());
        pageable.getPrintable(0).print(graphics, format, 0);
        boolean ink = false;
        // Both loops stop at the first pixel that is not white.
        for (int x = 0; x < page.getWidth() && !ink; x++) {
            for (int y = 0; y < page.getHeight() && !ink; y++) {
                ink = page.getRGB(x, y) != Color.WHITE.getRGB();
            }
        }
        return "pages=" + pageable.getNumberOfPages() + " ink=" + ink;
    }

    public String rawText(int job) {
        // ISO-8859-1 maps each byte to exactly one char, so ESC/POS control bytes survive and can
        // be compared as string text.
        return new String(rawJobs.get(job), java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    @Override
    public void addPrintServiceAttributeListener(javax.print.event.PrintServiceAttributeListener listener) {
    }

    @Override
    public void removePrintServiceAttributeListener(javax.print.event.PrintServiceAttributeListener listener) {
    }

    @Override
    public PrintServiceAttributeSet getAttributes() {
        HashPrintServiceAttributeSet attributes = new HashPrintServiceAttributeSet();
        // The queue length set in queued is what a service sees as the spooler's job count.
        attributes.add(new QueuedJobCount(queued));
        return attributes;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) {
        return (T) getAttributes().get(category);
    }

    @Override
    public DocFlavor[] getSupportedDocFlavors() {
        return new DocFlavor[] {DocFlavor.INPUT_STREAM.AUTOSENSE, DocFlavor.SERVICE_FORMATTED.PAGEABLE,
                DocFlavor.SERVICE_FORMATTED.PRINTABLE};
    }

    @Override
    public boolean isDocFlavorSupported(DocFlavor flavor) {
        return List.of(getSupportedDocFlavors()).contains(flavor);
    }

    @Override
    public Class<?>[] getSupportedAttributeCategories() {
        return new Class<?>[0];
    }

    @Override
    public boolean isAttributeCategorySupported(Class<? extends Attribute> category) {
        return false;
    }

    @Override
    public Object getDefaultAttributeValue(Class<? extends Attribute> category) {
        return null;
    }

    @Override
    public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor, AttributeSet attributes) {
        return null;
    }

    @Override
    public boolean isAttributeValueSupported(Attribute attrval, DocFlavor flavor, AttributeSet attributes) {
        // Any attribute value is accepted, so a print request is never refused on account of its
        // attributes.
        return true;
    }

    @Override
    public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
        return null;
    }

    @Override
    public ServiceUIFactory getServiceUIFactory() {
        return null;
    }
}
