/*
 * Checks that an SMS carrying the center's confirmation code, arriving while Confirmacion is open,
 * ends up in the code field and gets sent, which registers the device. The test builds a raw GSM
 * SMS-DELIVER PDU with pdu. It then delivers the PDU in an SMS_RECEIVED ordered broadcast with
 * format "3gpp", in the extras layout the platform uses.
 */
package com.belsanor.alerta066m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.belsanor.alerta066m.activities.Confirmacion;
import com.belsanor.alerta066m.activities.PerfilUsuario;
import com.belsanor.alerta066m.webservice.WSGeneral;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

import center.Centro;

/** The confirmation code read from the center's SMS: SMSReceiver fills Confirmacion and sends it. */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {

    private Centro centro;

    @Before
    public void setUp() throws Exception {
        centro = Centro.iniciar(8066);
        Pruebas.concederPermisos();
        Pruebas.servicio();
    }

    @After
    public void tearDown() {
        centro.detener();
    }

    @Test
    public void smsWithCodeFillsConfirmationAndRegistersDevice() {
        // The user is created on the center and set as connected, so Confirmacion opens as it
        // would after a new-number sign-in.
        int id = WSGeneral.loginUsuario(Pruebas.app(), "+52", "6643334455", "", Util.getIMEI(Pruebas.app())).getIdUsuario();
        Util.setUsuarioConectado(Pruebas.app(), id);
        Intent intent = new Intent(Pruebas.app(), Confirmacion.class).putExtra("FROM", "NUEVO").putExtra("CORREO", "")
                .putExtra("CLAVE_PAIS", "+52").putExtra("TELEFONO", "6643334455");
        Confirmacion pantalla = Robolectric.buildActivity(Confirmacion.class, intent).setup().get();
        // The expected code is read from the center's record.
        String codigo = centro.usuarios.get("6643334455").codigo;

        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // pdus is an array holding one PDU, whose text is the fixed prefix followed by the code.
        sms.putExtra("pdus", new Object[]{pdu("6640000066", "CLAVE DE CONFIRMACION PARA 911MOVILBC: " + codigo)});
        sms.putExtra("format", "3gpp");
        Pruebas.app().sendOrderedBroadcast(sms, null);

        // Waits with peek, which leaves the started activity in the queue for the check below.
        Pruebas.esperar(() -> shadowOf(Pruebas.app()).peekNextStartedActivity() != null);
        assertEquals(codigo, ((EditText) pantalla.findViewById(R.id.et_numero_confirmacion)).getText().toString());
        assertEquals(PerfilUsuario.class.getName(), shadowOf(Pruebas.app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(centro.usuarios.get("6643334455").equipos.contains(Util.getIMEI(Pruebas.app())));
    }

    /** A GSM SMS-DELIVER PDU as the radio hands it over: no SMSC, the sender, 7-bit text. */
    private static byte[] pdu(String remitente, String texto) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // An SMSC length of zero means no service-centre address follows. First octet 0x04 marks
        // the message type as SMS-DELIVER.
        b.write(0);
        b.write(0x04);
        // The address length counts digits, not bytes; 0x81 is the type-of-address byte.
        b.write(remitente.length());
        b.write(0x81);
        // Semi-octets: each byte holds two digits, the first in the low nibble. An odd count pads
        // the last high nibble with 0xF, so "123" gives 0x21 then 0xF3.
        for (int i = 0; i < remitente.length(); i += 2) {
            int alto = i + 1 < remitente.length() ? remitente.charAt(i + 1) - '0' : 0xF;
            b.write(alto << 4 | (remitente.charAt(i) - '0'));
        }
        // Protocol identifier 0, then data coding scheme 0, the GSM 7-bit default alphabet.
        b.write(0);
        b.write(0);
        // Seven fixed bytes fill the timestamp field.
        b.write(new byte[]{0x52, 0x21, 0x71, 0x21, 0x43, 0x65, 0x00}, 0, 7);
        // The user data length counts septets, one per character.
        b.write(texto.length());
        // Packs the characters 7 bits each, low bits first, and writes every full byte. For "AB"
        // (0x41, 0x42), nothing is written after "A". After "B" the accumulator is 0x2141 with 14
        // bits, so 0x41 goes out and 0x21 remains. Using the char code directly works because the
        // uppercase letters, digits, space and colon in this text have the same codes in the GSM
        // default alphabet.
        int acumulado = 0, bits = 0;
        for (char c : texto.toCharArray()) {
            acumulado |= (c & 0x7F) << bits;
            for (bits += 7; bits >= 8; bits -= 8, acumulado >>>= 8) b.write(acumulado & 0xFF);
        }
        // Writes the leftover bits as a last byte, 0x21 in the example.
        if (bits > 0) b.write(acumulado);
        return b.toByteArray();
    }
}
