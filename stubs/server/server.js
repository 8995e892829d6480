// Stand-in for the app's servers, reached through stubs/hosts (every host name -> 127.0.0.1).
// Port 6789: the chat server (Socket.IO: authentication, pushed messages, sending, history) and its
//   HTTP API (/cusad splash ad, /version, /download, /users/add-channel), plus /feed/* to drive it.
// Port 80: the push/portal hosts (app/pushver.xml, the APK with Range support, /upload for
//   UploadFileUtil) and the web pages the app opens.
// Port 443: the same hosts over HTTPS (certificate and key made by run.sh in tls/); apppush.xml and
//   GetUserInfo.ashx are answered only here.
// State is kept in memory; POST /feed/reset puts it back to its defaults.
const fs = require('fs');
const http = require('http');
const https = require('https');
const { Server } = require('socket.io');

const DEFAULTS = { splashUrl: '', splashTime: 3, version: 0, versionContent: '', forceupdate: false, upgradeVersion: 0, pushverVersion: '1.0' };
const PNG = Buffer.from('iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==', 'base64');
const APK = Buffer.alloc(300 * 1024);
for (let i = 0; i < APK.length; i++) APK[i] = (i * 31 + (i >> 8)) & 255;
APK.write('PK\x03\x04', 0, 'latin1');
const run = Date.now().toString(36);
let seq = 0, state;
const newId = p => p + run + (++seq);
// Each message is stamped later than the one before, so messages keep their order even within a millisecond.
let lastTime = 0;
const stamp = () => (lastTime = Math.max(Date.now(), lastTime + 1));
function reset() {
	state = { config: { ...DEFAULTS }, bindings: {}, messages: [], subscriptions: {}, uploads: [] };
}
reset();
const sockets = {}; // tel -> authenticated socket

const pad = n => String(n).padStart(2, '0');
const dateText = d => `${d.getFullYear()}-${pad(d.getMonth() + 1)}-${pad(d.getDate())} ${pad(d.getHours())}:${pad(d.getMinutes())}`;
const reply = m => ({ mid: m.mid, timestamp: m.timestamp, content: m.content });
const esc = s => String(s).replace(/&/g, '&amp;').replace(/</g, '&lt;');

function send(res, code, body, type) {
	if (Buffer.isBuffer(body)) type = type || 'application/octet-stream';
	else if (typeof body === 'string') type = type || 'text/plain; charset=utf-8';
	else { body = JSON.stringify(body); type = 'application/json; charset=utf-8'; }
	res.writeHead(code, { 'Content-Type': type, 'Content-Length': Buffer.byteLength(body) });
	res.end(res.req.method === 'HEAD' ? undefined : body);
}

function readBody(req) {
	return new Promise(done => { const parts = []; req.on('data', c => parts.push(c)); req.on('end', () => done(Buffer.concat(parts))); });
}

async function readJson(req) {
	try { return JSON.parse((await readBody(req)).toString('utf8') || '{}'); } catch (e) { return null; }
}

// Full body, or one byte range for "Range: bytes=a-b" (also "a-" and "-n").
function sendFile(req, res, buf, type) {
	const m = /^bytes=(\d*)-(\d*)$/.exec(req.headers.range || '');
	const head = { 'Content-Type': type, 'Accept-Ranges': 'bytes' };
	let start = 0, end = buf.length - 1, code = 200;
	if (m && (m[1] || m[2])) {
		if (m[1]) { start = +m[1]; if (m[2]) end = Math.min(+m[2], end); } else start = Math.max(0, buf.length - m[2]);
		if (start > end) {
			res.writeHead(416, { 'Content-Range': `bytes */${buf.length}` });
			return res.end();
		}
		code = 206;
		head['Content-Range'] = `bytes ${start}-${end}/${buf.length}`;
	}
	head['Content-Length'] = end - start + 1;
	res.writeHead(code, head);
	res.end(req.method === 'HEAD' ? undefined : buf.subarray(start, end + 1));
}

// Parts of a multipart/form-data body: {name, filename, type, data}.
function multipart(req, body) {
	const b = /boundary="?([^";]+)"?/.exec(req.headers['content-type'] || '');
	if (!b) return [];
	const sep = Buffer.from('--' + b[1]), parts = [];
	let at = body.indexOf(sep);
	while (at >= 0) {
		const next = body.indexOf(sep, at + sep.length);
		if (next < 0) break;
		const part = body.subarray(at + sep.length + 2, next - 2), h = part.indexOf('\r\n\r\n');
		if (h >= 0) {
			const head = part.subarray(0, h).toString('utf8');
			const name = /name="([^"]*)"/.exec(head), file = /filename="([^"]*)"/.exec(head), type = /content-type:\s*([^\r\n]+)/i.exec(head);
			parts.push({ name: name && name[1], filename: file && file[1], type: type ? type[1] : 'application/octet-stream', data: part.subarray(h + 4) });
		}
		at = next;
	}
	return parts;
}

function queueMessage(f) {
	const now = new Date(stamp());
	const m = {
		tel: String(f.tel), mid: newId('m'), timestamp: now.getTime(), delivered: false, sent: false,
		content: { senddate: f.senddate || dateText(now), senduser: f.senduser || '', smsbody: f.smsbody || '', produceclass: f.produceclass || '',
			producename: f.producename || '', type: f.type == null ? '0' : String(f.type), adlink: f.adlink || '' }
	};
	state.messages.push(m);
	if (sockets[m.tel]) sockets[m.tel].emit('chat-message-received', [reply(m)]);
	return m;
}

const api = http.createServer(async (req, res) => {
	const url = new URL(req.url, 'http://x'), p = url.pathname, c = state.config;
	if (req.method === 'GET' && p === '/cusad') return send(res, 200, { url: c.splashUrl, time: c.splashTime });
	if (req.method === 'GET' && c.splashUrl && p === c.splashUrl) return send(res, 200, PNG, 'image/png');
	if (req.method === 'GET' && p === '/version') return send(res, 200, { android: { version: c.version, content: c.versionContent, forceupdate: c.forceupdate } });
	if ((req.method === 'GET' || req.method === 'HEAD') && p === '/download') return sendFile(req, res, APK, 'application/vnd.android.package-archive');
	if (req.method === 'POST' && p === '/users/add-channel') {
		const b = await readJson(req);
		if (!b || b.id == null) return send(res, 400, { error: 'bad request' });
		const tel = String(b.tel);
		if (!state.bindings[tel]) return send(res, 404, { error: 'user not found' });
		const subs = state.subscriptions[tel] = state.subscriptions[tel] || [];
		if (!subs.some(s => s.id === String(b.id))) subs.push({ id: String(b.id), name: b.name });
		return send(res, 200, { tel, id: String(b.id), name: b.name });
	}
	if (req.method === 'POST' && p === '/feed/message') {
		const b = await readJson(req);
		if (!b || !b.tel) return send(res, 400, { error: 'tel required' });
		return send(res, 200, { mid: queueMessage(b).mid });
	}
	if (req.method === 'POST' && p === '/feed/config') {
		const b = await readJson(req);
		if (!b) return send(res, 400, { error: 'bad json' });
		for (const k of Object.keys(DEFAULTS)) if (k in b) c[k] = b[k];
		return send(res, 200, c);
	}
	if (req.method === 'GET' && p === '/feed/state')
		return send(res, 200, { ...state, uploads: state.uploads.map(({ data, ...u }) => u), connected: Object.keys(sockets) });
	if (req.method === 'POST' && p === '/feed/reset') {
		io.disconnectSockets(true);
		reset();
		return send(res, 200, state.config);
	}
	send(res, 404, 'not found');
});

async function webRequest(req, res) {
	const url = new URL(req.url, 'http://x'), p = url.pathname, c = state.config;
	const get = req.method === 'GET' || req.method === 'HEAD', secure = !!req.socket.encrypted;
	if (get && secure && p === '/apppush.xml')
		return send(res, 200, `<?xml version="1.0" encoding="utf-8"?><update><version>${esc(c.upgradeVersion)}</version><url>http://meeting.pushhost.example/app/coberim.apk</url></update>`, 'text/xml; charset=utf-8');
	if (get && p === '/app/pushver.xml')
		return send(res, 200, `<update><version>${esc(c.pushverVersion)}</version><url>http://report.portal.example/app/coberim.apk</url></update>`, 'text/xml; charset=utf-8');
	if (get && p === '/app/coberim.apk') return sendFile(req, res, APK, 'application/vnd.android.package-archive');
	if (get && secure && p.toLowerCase() === '/getuserinfo.ashx')
		return send(res, 200, { produce: state.subscriptions[url.searchParams.get('handphone') || ''] || [] });
	if (req.method === 'POST' && p === '/upload') {
		const parts = multipart(req, await readBody(req)), f = parts.find(x => x.filename != null);
		if (!f) return send(res, 400, { error: 'no file' });
		const sid = parts.find(x => x.name === 'socketId');
		const u = { id: newId('f'), key: f.name, name: f.filename, mime: f.type, size: f.data.length, socketId: sid ? sid.data.toString('utf8') : '', data: Buffer.from(f.data) };
		u.url = `http://${req.headers.host || '127.0.0.1'}/files/${u.id}`;
		state.uploads.push(u);
		return send(res, 200, { url: u.url, name: u.name, size: u.size, mime: u.mime, socketId: u.socketId });
	}
	const up = get && state.uploads.find(u => p === '/files/' + u.id);
	if (up) return sendFile(req, res, up.data, up.mime);
	if (get && /^\/(help|about)\.htm$|^\/(user|privace|privacy)\.html$/.test(p))
		return send(res, 200, `<!DOCTYPE html><html><head><meta charset="utf-8"><title>${p}</title></head><body><h1>${esc(req.headers.host || '')}${p}</h1></body></html>`, 'text/html; charset=utf-8');
	send(res, 404, 'not found');
}
const web = http.createServer(webRequest);
const secureWeb = https.createServer({ key: fs.readFileSync(`${__dirname}/tls/key.pem`), cert: fs.readFileSync(`${__dirname}/tls/cert.pem`) }, webRequest);

const io = new Server(api);
io.on('connection', socket => {
	socket.on('authentication', a => {
		a = a || {};
		const tel = String(a.tel || ''), device = a.device || {};
		let b = state.bindings[tel], authed = false, changeDevice = false;
		if (tel && !b) {
			b = state.bindings[tel] = { _id: newId('u'), tel, device };
			authed = true;
		} else if (b && b.device.uuid === device.uuid) {
			b.device = device;
			authed = true;
		} else if (b && a.changeDevice) {
			const old = sockets[tel];
			if (old && old !== socket) {
				delete old.data.tel;
				old.emit('user-logged-in-from-other-device', { tel });
			}
			b.device = device;
			authed = true;
		} else if (b) changeDevice = true;
		if (authed) {
			if (socket.data.tel && sockets[socket.data.tel] === socket) delete sockets[socket.data.tel];
			socket.data.tel = tel;
			sockets[tel] = socket;
		}
		socket.emit('authentication-result', { authed, changeDevice, user: b ? { _id: b._id, tel, device: b.device } : { tel } });
		const waiting = authed ? state.messages.filter(m => m.tel === tel && !m.sent && !m.delivered) : [];
		if (waiting.length) socket.emit('chat-message-received', waiting.map(reply));
	});
	socket.on('chat-message-did-received', a => {
		const ids = (a && a.ids) || [];
		for (const m of state.messages) if (ids.includes(m.mid) && (!socket.data.tel || m.tel === socket.data.tel)) m.delivered = true;
	});
	socket.on('chat-message', a => {
		a = a || {};
		const now = new Date(stamp()), tel = socket.data.tel || String(a.tel || '');
		const m = { tel, mid: newId('m'), timestamp: now.getTime(), delivered: true, sent: true, clientMid: a.mid,
			content: { senddate: dateText(now), senduser: tel, ...(a.content || {}) } };
		state.messages.push(m);
		socket.emit('chat-message-delivered', { ...a, tel, mid: m.mid, timestamp: m.timestamp, content: m.content });
	});
	// lastTime: only older messages (epoch ms, or senddate text); recordId > 0: only timestamps from
	// it on; direction > 0: at most that many (BrileNoClient passes its count here).
	socket.on('chat-history', a => {
		a = a || {};
		const last = a.lastTime == null ? '' : String(a.lastTime), n = +a.direction, from = +a.recordId;
		let list = state.messages.filter(m => m.tel === socket.data.tel
			&& (!last || (/^\d+$/.test(last) ? m.timestamp < +last : m.content.senddate < last)) && (!(from > 0) || m.timestamp >= from));
		list = list.reverse().slice(0, n > 0 ? n : undefined);
		socket.emit('chat-history-delivered', { recordId: a.recordId, lastTime: a.lastTime, messages: list.map(reply) });
	});
	socket.on('disconnect', () => {
		if (socket.data.tel && sockets[socket.data.tel] === socket) delete sockets[socket.data.tel];
	});
});

api.listen(6789, '127.0.0.1', () => console.log('stand-in: chat server on 127.0.0.1:6789'));
web.listen(80, '127.0.0.1', () => console.log('stand-in: web hosts on 127.0.0.1:80'));
secureWeb.listen(443, '127.0.0.1', () => console.log('stand-in: web hosts over HTTPS on 127.0.0.1:443'));
