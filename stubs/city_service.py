#!/usr/bin/env python3
"""Stand-in for the city's service, which can't be had here: RegisterPhoneUser,
CityProblemImageUploadPhone and sendmessage, answered with the JSON that the app reads
(isOk, 1 is success; resultText; Message).

It is the app's HTTP and HTTPS proxy on 127.0.0.1: plain requests come with the full
address, HTTPS ones as CONNECT, which it answers and then serves over TLS with a
self-signed certificate for service.example and registry.example, made on the first start in
DATA_DIR (cert.pem, key.pem, and truststore.p12 with password changeit for the JVM).
RegisterPhoneUser takes its form as a POST over HTTPS only.

Usage: city_service.py DATA_DIR [PORT]   prints "port N" once it listens.
Keeps the users in memory, each photo in DATA_DIR/photos/<AuthorId>-f-<ImgPath>, as the app
names it in UploadImagePath, and each message as a line of DATA_DIR/messages.jsonl.
"""
import json
import os
import re
import ssl
import subprocess
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

users = {}  # name -> password
lock = threading.Lock()


def answer(ok, text='', message=''):
    return {'isOk': 1 if ok else 0, 'resultText': text, 'Message': message}


def register(form):
    name, password = form.get('userName') or 'user', form.get('password', '')
    if not form.get('key'):
        return answer(False, message='Не указан ключ службы')
    if not password:
        return answer(False, message='Не указан пароль')
    with lock:
        number = 1
        while f'{name}{number}' in users:
            number += 1
        users[f'{name}{number}'] = password
    return answer(True, f'{name}{number}')


def form(body):
    return {k: v[0] for k, v in parse_qs(body.decode(), keep_blank_values=True).items()}


def multipart(body, content_type):
    boundary = content_type.split('boundary=', 1)[1].strip('"').encode()
    fields = {}
    for part in body.split(b'--' + boundary)[1:-1]:
        head, _, value = part.partition(b'\r\n\r\n')
        name = re.search(rb'name="([^"]*)"', head)
        if name:
            fields[name.group(1).decode()] = value[:-2] if value.endswith(b'\r\n') else value
    return fields


def photo_path(data, author, img_path):
    return os.path.join(data, 'photos', os.path.basename(f'{author}-f-{img_path}'))


def upload(data, fields):
    photo = fields.get('file')
    if not photo:
        return answer(False, message='Нет файла')
    author, img_path = fields.get('AuthorId', b'').decode(), fields.get('ImgPath', b'').decode()
    with open(photo_path(data, author, img_path), 'wb') as file:
        file.write(photo)
    return answer(True, f'Фото {img_path} от {author} принято: {len(photo)} байт')


def send_message(data, form):
    if not form.get('TitleProblem') or not form.get('TextProblem'):
        return answer(False, message='Пустой заголовок или текст замечания')
    if form.get('AuthorId') not in users:
        return answer(False, message='Пользователь не зарегистрирован')
    with lock:
        path = os.path.join(data, 'messages.jsonl')
        number = sum(1 for _ in open(path)) + 1 if os.path.exists(path) else 1
        photo = os.path.isfile(photo_path(data, form['AuthorId'], form.get('ImgPath', '')))
        with open(path, 'a') as file:
            file.write(json.dumps(dict(form, Number=number, Photo=photo)) + '\n')
    return answer(True, f'Замечание №{number} «{form["TitleProblem"]}» принято, '
                        + ('фото получено' if photo else 'без фото'))


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def do_CONNECT(self):
        self.send_response(200)
        self.end_headers()
        self.connection = self.server.tls.wrap_socket(self.connection, server_side=True)
        self.rfile = self.connection.makefile('rb')
        self.wfile = self.connection.makefile('wb')

    def do_POST(self):
        path = urlsplit(self.path).path
        body = self.rfile.read(int(self.headers.get('Content-Length', 0)))
        if path == '/dozor/CityProblemImageUploadPhone':
            self.reply(upload(self.server.data, multipart(body, self.headers.get('Content-Type', ''))))
        elif path == '/dozor/sendmessage':
            self.reply(send_message(self.server.data, form(body)))
        elif path == '/dozor/RegisterPhoneUser/' and isinstance(self.connection, ssl.SSLSocket):
            self.reply(register(form(body)))
        else:
            self.send_error(404)

    def reply(self, result):
        body = json.dumps(result).encode()
        self.send_response(200)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def tls_context(data):
    cert, key, store = (os.path.join(data, name) for name in ('cert.pem', 'key.pem', 'truststore.p12'))
    if not os.path.exists(store):
        subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '3650',
                        '-subj', '/CN=service.example', '-addext', 'subjectAltName=DNS:service.example,DNS:registry.example',
                        '-keyout', key, '-out', cert], check=True, capture_output=True)
        subprocess.run(['keytool', '-importcert', '-noprompt', '-storetype', 'PKCS12', '-alias', 'service',
                        '-file', cert, '-keystore', store, '-storepass', 'changeit'], check=True, capture_output=True)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    return context


if __name__ == '__main__':
    server = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[2]) if len(sys.argv) > 2 else 0), Handler)
    server.data = sys.argv[1]
    os.makedirs(os.path.join(server.data, 'photos'), exist_ok=True)
    server.tls = tls_context(server.data)
    print('port', server.server_address[1], flush=True)
    server.serve_forever()
