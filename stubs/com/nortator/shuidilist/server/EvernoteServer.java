/*
 * Stand-in for the Evernote service, which can't be had here: a small HTTP server on 127.0.0.1 that
 * answers the NoteStore and UserStore calls the app makes (listNotebooks, createNotebook, createNote,
 * updateNote, findNotesMetadata, getNote, getUser). It reads and writes Thrift messages with the
 * served SDK's own protocol and type classes and keeps notebooks and notes in memory. A session is
 * pointed at it by an AuthenticationResult whose note store URL is noteStoreUrl(); the SDK asks the
 * user store at https://HOST/edam/user, which a client reaches at baseUrl() + "edam/user".
 */
package com.nortator.shuidilist.server;

import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteMetadata;
import com.evernote.edam.notestore.NotesMetadataList;
import com.evernote.edam.notestore.NotesMetadataResultSpec;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.User;
import com.evernote.thrift.TBase;
import com.evernote.thrift.TException;
import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.protocol.TField;
import com.evernote.thrift.protocol.TList;
import com.evernote.thrift.protocol.TMessage;
import com.evernote.thrift.protocol.TMessageType;
import com.evernote.thrift.protocol.TProtocolUtil;
import com.evernote.thrift.protocol.TStruct;
import com.evernote.thrift.protocol.TType;
import com.evernote.thrift.transport.TTransport;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class EvernoteServer {
    public final Map<String, Notebook> notebooks = Collections.synchronizedMap(new LinkedHashMap<String, Notebook>());
    public final Map<String, Note> notes = Collections.synchronizedMap(new LinkedHashMap<String, Note>());
    private final HttpServer server;

    public EvernoteServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Where the service answers, e.g. http://127.0.0.1:PORT/ (note store at edam/note/s1, user store at edam/user). */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public String noteStoreUrl() {
        return baseUrl() + "edam/note/s1";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try {
            TBinaryProtocol in = new TBinaryProtocol(new StreamTransport(exchange.getRequestBody(), null));
            TBinaryProtocol out = new TBinaryProtocol(new StreamTransport(null, reply));
            TMessage call = in.readMessageBegin();
            Map<Short, Object> args = readArgs(in, call.name);
            in.readMessageEnd();
            out.writeMessageBegin(new TMessage(call.name, TMessageType.REPLY, call.seqid));
            out.writeStructBegin(new TStruct(call.name + "_result"));
            answer(call.name, args, out);
            out.writeFieldStop();
            out.writeStructEnd();
            out.writeMessageEnd();
        } catch (TException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/x-thrift");
        exchange.sendResponseHeaders(200, reply.size());
        try (OutputStream body = exchange.getResponseBody()) {
            reply.writeTo(body);
        }
    }

    /** Reads the argument struct into field id -> value; structs become the SDK type the call takes. */
    private Map<Short, Object> readArgs(TBinaryProtocol in, String method) throws TException {
        Map<Short, Object> args = new HashMap<>();
        in.readStructBegin();
        while (true) {
            TField field = in.readFieldBegin();
            if (field.type == TType.STOP) break;
            if (field.type == TType.STRING) {
                args.put(field.id, in.readString());
            } else if (field.type == TType.I32) {
                args.put(field.id, in.readI32());
            } else if (field.type == TType.BOOL) {
                args.put(field.id, in.readBool());
            } else if (field.type == TType.STRUCT) {
                TBase struct = argStruct(method, field.id);
                struct.read(in);
                args.put(field.id, struct);
            } else {
                TProtocolUtil.skip(in, field.type);
            }
            in.readFieldEnd();
        }
        in.readStructEnd();
        return args;
    }

    private TBase argStruct(String method, short id) {
        if ("createNotebook".equals(method)) return new Notebook();
        if ("findNotesMetadata".equals(method)) return id == 2 ? new NoteFilter() : new NotesMetadataResultSpec();
        return new Note();
    }

    /**
     * The first field of every call, the authentication token, is read but never checked, so any
     * token works here. The Evernote service rejects a missing or invalid token with an
     * EDAMUserException.
     */
    private void answer(String method, Map<Short, Object> args, TBinaryProtocol out) throws TException {
        long now = System.currentTimeMillis();
        if ("listNotebooks".equals(method)) {
            List<Notebook> books = new ArrayList<>(notebooks.values());
            out.writeFieldBegin(new TField("success", TType.LIST, (short) 0));
            out.writeListBegin(new TList(TType.STRUCT, books.size()));
            for (Notebook book : books) book.write(out);
            out.writeListEnd();
            out.writeFieldEnd();
        } else if ("createNotebook".equals(method)) {
            Notebook book = (Notebook) args.get((short) 2);
            book.setGuid(UUID.randomUUID().toString());
            book.setServiceCreated(now);
            notebooks.put(book.getGuid(), book);
            success(out, book);
        } else if ("createNote".equals(method) || "updateNote".equals(method)) {
            Note note = (Note) args.get((short) 2);
            if ("createNote".equals(method)) {
                note.setGuid(UUID.randomUUID().toString());
            } else if (!notes.containsKey(note.getGuid())) {
                notFound(out, "Note.guid", (short) 3);
                return;
            }
            note.setContentLength(note.getContent() == null ? 0 : note.getContent().length());
            notes.put(note.getGuid(), note);
            success(out, note);
        } else if ("findNotesMetadata".equals(method)) {
            NoteFilter filter = (NoteFilter) args.get((short) 2);
            int offset = (Integer) args.get((short) 3);
            int max = (Integer) args.get((short) 4);
            List<Note> found = new ArrayList<>();
            synchronized (notes) {
                for (Note note : notes.values()) {
                    if (filter == null || !filter.isSetNotebookGuid() || filter.getNotebookGuid().equals(note.getNotebookGuid())) found.add(note);
                }
            }
            Collections.sort(found, (a, b) -> Long.compare(b.getUpdated(), a.getUpdated()));
            NotesMetadataList list = new NotesMetadataList();
            list.setStartIndex(offset);
            list.setTotalNotes(found.size());
            list.setNotes(new ArrayList<NoteMetadata>());
            for (int i = offset; i < found.size() && i < offset + max; i++) {
                Note note = found.get(i);
                NoteMetadata meta = new NoteMetadata(note.getGuid());
                meta.setTitle(note.getTitle());
                meta.setNotebookGuid(note.getNotebookGuid());
                meta.setCreated(note.getCreated());
                meta.setUpdated(note.getUpdated());
                list.addToNotes(meta);
            }
            success(out, list);
        } else if ("getNote".equals(method)) {
            Note note = notes.get(args.get((short) 2));
            if (note == null) {
                notFound(out, "Note.guid", (short) 3);
                return;
            }
            Note copy = note.deepCopy();
            if (!Boolean.TRUE.equals(args.get((short) 3))) copy.unsetContent();
            success(out, copy);
        } else if ("getUser".equals(method)) {
            User user = new User();
            user.setId(1);
            user.setUsername("local");
            success(out, user);
        } else {
            throw new TException("not served: " + method);
        }
    }

    private static void success(TBinaryProtocol out, TBase value) throws TException {
        out.writeFieldBegin(new TField("success", TType.STRUCT, (short) 0));
        value.write(out);
        out.writeFieldEnd();
    }

    private static void notFound(TBinaryProtocol out, String identifier, short id) throws TException {
        EDAMNotFoundException e = new EDAMNotFoundException();
        e.setIdentifier(identifier);
        out.writeFieldBegin(new TField("notFoundException", TType.STRUCT, id));
        e.write(out);
        out.writeFieldEnd();
    }

    /** Thrift transport over one request body and one reply buffer. */
    private static class StreamTransport extends TTransport {
        private final InputStream in;
        private final OutputStream out;

        StreamTransport(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        @Override public boolean isOpen() { return true; }
        @Override public void open() { }
        @Override public void close() { }

        @Override
        public int read(byte[] buf, int off, int len) throws com.evernote.thrift.transport.TTransportException {
            try {
                int n = in.read(buf, off, len);
                if (n < 0) throw new com.evernote.thrift.transport.TTransportException("end of request");
                return n;
            } catch (IOException e) {
                throw new com.evernote.thrift.transport.TTransportException(e);
            }
        }

        @Override
        public void write(byte[] buf, int off, int len) throws com.evernote.thrift.transport.TTransportException {
            try {
                out.write(buf, off, len);
            } catch (IOException e) {
                throw new com.evernote.thrift.transport.TTransportException(e);
            }
        }
    }
}
