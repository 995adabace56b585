package de.zendario.pizzaprocloud.desktopclient.service.printer.lib;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class XhtmlConverterTest {

    @Test
    void theReceiptBecomesXhtmlWithItsEntitiesAndItsStyleInTheHead() throws Exception {
        String xhtml = XhtmlConverter.getXhtmlText("<html><head></head><body><style>p { color: red; }</style><p>K&auml;se &euro;</p></body></html>");

        // Named entities such as &euro; are declared in the DTD, so the output is well-formed XML.
        assertThat(xhtml).startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").contains("<!ENTITY euro \"&#8364;\">");
        assertThat(xhtml).contains("<html lang=\"en\" xml:lang=\"en\" xmlns=\"http://www.w3.org/1999/xhtml\">");
        // A style block found in the body is moved into the head.
        assertThat(xhtml.indexOf("p { color: red; }")).isLessThan(xhtml.indexOf("</head>"));
        // The entities in the body text become plain characters.
        assertThat(xhtml.substring(xhtml.indexOf("<body>"))).doesNotContain("<style").contains("<p>Käse €</p>");
    }
}
