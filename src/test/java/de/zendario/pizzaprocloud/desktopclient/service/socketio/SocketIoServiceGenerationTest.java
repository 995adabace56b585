package de.zendario.pizzaprocloud.desktopclient.service.socketio;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.zendario.pizzaprocloud.desktopclient.service.auth.IUserAuthService;
import de.zendario.pizzaprocloud.desktopclient.service.auth.UserAuthSessionService;
import de.zendario.pizzaprocloud.desktopclient.service.printer.queue.PrintQueuePollService;
import de.zendario.pizzaprocloud.desktopclient.service.sip.ISipSocketIoService;
import de.zendario.pizzaprocloud.desktopclient.service.socketio.dto.SocketEndpoint;
import de.zendario.pizzaprocloud.desktopclient.service.socketio.dto.SocketIoSession;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.awt.TrayIcon;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

class SocketIoServiceGenerationTest {

    private final IOClientService ioClientService = mock(IOClientService.class);
    private final TrayIcon trayIcon = mock(TrayIcon.class);
    private final ISocketIoSessionService sessionService = mock(ISocketIoSessionService.class);
    private final IUserAuthService userAuthService = mock(IUserAuthService.class);
    private final Socket socket = mock(Socket.class);
    private final SocketEndpointResolver endpointResolver = mock(SocketEndpointResolver.class);
    private final SocketIoService service = new SocketIoService(userAuthService, new UserAuthSessionService(), ioClientService,
            mock(ISipSocketIoService.class), new ObjectMapper(), trayIcon, sessionService, endpointResolver,
            mock(PrintQueuePollService.class), new ReconnectBackoff(), mock(SocketWatcher.class));

    @SuppressWarnings("unchecked")
    @Test
    void eventsOfAReplacedSocketAreIgnored() throws Exception {
        when(sessionService.getSocketSession()).thenReturn(SocketIoSession.builder().build());
        when(endpointResolver.resolveEndpoint(any())).thenReturn(new SocketEndpoint("http://cloud", "/socket.io"));
        ArgumentCaptor<Emitter.Listener> connected = ArgumentCaptor.forClass(Emitter.Listener.class);
        ArgumentCaptor<BiConsumer<Socket, Object[]>> connectError = ArgumentCaptor.forClass(BiConsumer.class);
        // The captors keep the connect and connect-error callbacks handed over for this socket, so
        // they can be fired after it has been replaced.
        when(ioClientService.socket(any(), anyLong(), any(), connected.capture(), any(), connectError.capture())).thenReturn(socket);
        ArgumentCaptor<Emitter.Listener> message = ArgumentCaptor.forClass(Emitter.Listener.class);
        // Returning the mock keeps the result of registering the message listener non-null.
        when(socket.on(eq("message"), message.capture())).thenReturn(socket);

        // Disconnecting right after connecting retires this socket's generation before any of its
        // callbacks run.
        CompletableFuture<?> connection = service.connectSocket();
        service.disconnectSocket();

        // Every callback from here on belongs to the retired socket and must leave the checks
        // below untouched.
        connected.getValue().call();
        connectError.getValue().accept(socket, new Object[] {"refused"});
        message.getValue().call("{\"type\":\"order-view.ORDER_PLACED_EVENT\"}");

        // The pending connection resolves with the disconnect result, not with the later connect
        // or error outcome.
        assertThat(connection.get()).hasFieldOrPropertyWithValue("message", "Socket disconnected");
        // Exactly once: none of the late callbacks may disconnect again.
        verify(socket).disconnect();
        // No tray notice, no handling of the order message and no token read, even for the connect
        // error.
        verify(trayIcon, never()).displayMessage(anyString(), anyString(), any());
        verify(sessionService, never()).handleServerMessage(any());
        verify(userAuthService, never()).getUserAccessToken();
    }
}
