#!/usr/bin/python3
"""Stand-in for the app's remote solver API (KrApi), which can't be had here.

Serves the protocol that self.milara.krapi speaks (add input, create and check sessions,
choicer, examples, plot images) over HTTP and HTTPS, and computes every result with SymPy
(plots with matplotlib). The app names the server by host alone (krapi_base_url), so it calls
http on port 80 and https on 443: each given port serves both, told apart by the first byte.

    /usr/bin/python3 stubs/krapi/server.py PORT[,PORT...] CERT.pem KEY.pem WORKDIR

Prints "READY" once it listens on localhost.
"""
import ctypes
import hashlib
import itertools
import json
import multiprocessing
import re
import selectors
import signal
import socket
import socketserver
import ssl
import sys
import time
import uuid
from http.server import BaseHTTPRequestHandler
from urllib.parse import urlparse, parse_qs

import sympy as sp
from sympy.parsing.sympy_parser import (parse_expr, standard_transformations, convert_xor,
                                        implicit_multiplication_application,
                                        implicit_multiplication, implicit_application,
                                        split_symbols)

COMPUTE_SECONDS = 60
PR_SET_PDEATHSIG = 1
SERVERS = []
STRICT = standard_transformations + (convert_xor,)
READINGS = [STRICT + (implicit_multiplication_application,),
            STRICT + (implicit_multiplication, implicit_application),
            STRICT + (split_symbols, implicit_multiplication, implicit_application)]
NAMES = {'e': sp.E, 'i': sp.I, 'pi': sp.pi, 'oo': sp.oo, 'E': sp.E, 'I': sp.I}
RELATIONS = re.compile(r'(<=|>=|<|>)')

# main field of each pod: what the choicer reads and the redirector looks at
MAIN_FIELD = {'limit.function': 'function', 'integral.definite': 'function',
              'integral.indefinite': 'function', 'derivative.one': 'function',
              'diffequation.one': 'solve', 'equation.one': 'solve', 'equation.many': 'solve1',
              'complex.function': 'function', 'inequation.one': 'solve',
              'series.sumof': 'function', 'funcgraphs.xy': 'function',
              'series.taylor': 'function', 'series.fourier': 'function',
              'funcgraphs.polar': 'function', 'funcgraphs.parameter': 'x'}

EXAMPLES = {
    'limit.function': [{'function': 'sin(x)/x', 'x': 'x', 'x0': '0'},
                       {'function': '(1 + 1/x)^x', 'x': 'x', 'x0': 'oo'}],
    'integral.definite': [{'function': 'x*sin(x)', 'x': 'x', 'bottom': '0', 'top': 'pi'},
                          {'function': 'exp(-x)', 'x': 'x', 'bottom': '0', 'top': 'oo'}],
    'integral.indefinite': [{'function': 'x*exp(x)', 'x': 'x'}],
    'derivative.one': [{'function': 'x^2*cos(x)'}, {'function': 'log(sin(x))'}],
    'diffequation.one': [{'solve': "y' + y = x"}, {'solve': "y'' + y = 0"}],
    'equation.one': [{'solve': 'x^2 - 5*x + 6 = 0'}, {'solve': 'sin(x) = 1/2'}],
    'equation.many': [[{'solve': 'x + y = 3'}, {'solve': 'x - y = 1'}],
                      [{'solve': 'x + y + z = 6'}, {'solve': 'x - y = 0'}, {'solve': 'z = 2*x'}]],
    'complex.function': [{'function': '(1 + 2*i)*(3 - i)'}, {'function': 'exp(i*pi/3)'}],
    'inequation.one': [{'solve': 'x^2 - 4 > 0'}, {'solve': '2*x + 1 <= 5'}],
    'series.sumof': [{'function': '1/n^2', 'n': 'n', 'n0': '1', 'nm': '+oo'},
                     {'function': 'n', 'n': 'n', 'n0': '1', 'nm': '100'}],
    'funcgraphs.xy': [{'function': 'x^2 - 1'}, {'function': 'sin(x)/x'}],
    'series.taylor': [{'function': 'exp(x)', 'x': 'x', 'x0': '0', 'n': '6'},
                      {'function': 'cos(x)', 'x': 'x', 'x0': '0', 'n': '8'}],
    'series.fourier': [{'function': 'x', 'x': 'x', 'a': '-pi', 'b': 'pi'},
                       {'function': 'x^2', 'x': 'x', 'a': '-pi', 'b': 'pi'}],
    'funcgraphs.polar': [{'function': '1 + cos(p)'}, {'function': 'sin(3*p)'}],
    'funcgraphs.parameter': [{'x': 'cos(t)', 'y': 'sin(t)'}, {'x': 't*cos(t)', 'y': 't*sin(t)'}],
}

TITLES = {'limit.function': 'Limit', 'integral.definite': 'Integral',
          'integral.indefinite': 'Indefinite integral', 'derivative.one': 'Derivative',
          'diffequation.one': 'Solution of the differential equation',
          'equation.one': 'Solutions', 'equation.many': 'Solutions of the system',
          'complex.function': 'Complex number', 'inequation.one': 'Solution set',
          'series.sumof': 'Sum of the series', 'funcgraphs.xy': 'Graph',
          'series.taylor': 'Taylor series', 'series.fourier': 'Fourier series',
          'funcgraphs.polar': 'Polar graph', 'funcgraphs.parameter': 'Parametric graph'}


class InputError(Exception):
    pass


def parse(text, names=None, transformations=READINGS[0]):
    local = dict(NAMES)
    local.update(names or {})
    try:
        return parse_expr(str(text).strip(), local_dict=local, transformations=transformations)
    except Exception:
        raise InputError('Could not read "%s"' % text)


def app_text(expr):
    """An expression in the app's own input syntax."""
    if isinstance(expr, sp.Eq):
        return app_text(expr.lhs) + ' = ' + app_text(expr.rhs)
    return str(expr).replace('**', '^')


def sides(text, names=None):
    """An equation's sides split at "=" (no "=" means "= 0")."""
    parts = str(text).split('=')
    if len(parts) > 2:
        raise InputError('Could not read "%s"' % text)
    right = parse(parts[1], names) if len(parts) == 2 else sp.Integer(0)
    return parse(parts[0], names), right


def symbol(data, key, default):
    value = str(data.get(key) or default).strip()
    if not re.match(r'^[A-Za-z]\w*$', value):
        raise InputError('"%s" is not a variable name' % value)
    return sp.Symbol(value)


def bound(data, key, default):
    value = str(data.get(key) or default).strip()
    return parse(value)


def read_with(text, transformations):
    """The text in the app's syntax as read with these rules, or None where it doesn't read."""
    pieces = re.split(r'(<=|>=|<|>|=)', str(text))
    try:
        return ' '.join(piece.strip() if i % 2 else app_text(parse(piece, transformations=transformations))
                        for i, piece in enumerate(pieces))
    except InputError:
        return None


def pretty_text(text):
    """SymPy's pretty print of a plain expression; equations and the like stay as typed."""
    if re.search(r"[=<>']", text):
        return text
    return sp.pretty(parse(text))


def line(latex):
    return '$' + latex + '$'


def subpod(expr_lines, pretty, pprint):
    return {'latex': '<br>'.join(line(l) for l in expr_lines), 'pretty': pretty, 'pprint': pprint}


def result_subpod(prefix, expr, conf):
    return subpod([prefix + sp.latex(expr)], sp.pretty(expr, use_unicode=conf.get('use_unicode', True)),
                  app_text(expr))


def lines_subpod(exprs, conf, prefix=''):
    return subpod([prefix + sp.latex(e) for e in exprs],
                  '\n'.join(sp.pretty(e, use_unicode=conf.get('use_unicode', True)) for e in exprs),
                  '<br>'.join(app_text(e) for e in exprs))


def plot(name, draw):
    import matplotlib
    matplotlib.use('Agg')
    import matplotlib.pyplot as plt
    fig = plt.figure(figsize=(4, 3), dpi=80)
    draw(fig)
    fig.savefig(name, format='png')
    plt.close(fig)


def image_name(pod, data):
    return hashlib.sha1((pod + json.dumps(data, sort_keys=True)).encode()).hexdigest() + '.png'


def numeric(expr, var):
    import numpy as np
    f = sp.lambdify(var, expr, 'numpy')
    return lambda values: np.broadcast_to(np.asarray(f(values), dtype=float), values.shape)


def compute(pod, data, conf, workdir):
    """The pod's result for the input: (title, subpods)."""
    title = TITLES[pod]
    if pod == 'limit.function':
        x = symbol(data, 'x', 'x')
        f = parse(data.get('function'))
        x0 = str(data.get('x0') or 'oo').strip()
        point = -sp.oo if x0 == '-oo' else parse(x0)
        value = sp.limit(f, x, point)
        return title, [result_subpod(r'\lim_{%s \to %s} %s = ' % (sp.latex(x), sp.latex(point), sp.latex(f)),
                                     value, conf)]
    if pod in ('integral.definite', 'integral.indefinite'):
        x = symbol(data, 'x', 'x')
        f = parse(data.get('function'))
        if pod == 'integral.definite' and ('bottom' in data or 'top' in data):
            a, b = bound(data, 'bottom', '0'), bound(data, 'top', '1')
            value = sp.integrate(f, (x, a, b))
            prefix = r'\int_{%s}^{%s} %s\,d%s = ' % (sp.latex(a), sp.latex(b), sp.latex(f), sp.latex(x))
            return title, [result_subpod(prefix, value, conf)]
        value = sp.integrate(f, x)
        if value.has(sp.Integral):
            raise InputError('This integral can not be expressed in elementary functions')
        value = value + sp.Symbol('C')
        return 'Indefinite integral', [result_subpod(r'\int %s\,d%s = ' % (sp.latex(f), sp.latex(x)), value, conf)]
    if pod == 'derivative.one':
        x = symbol(data, 'x', 'x')
        f = parse(data.get('function'))
        value = sp.simplify(sp.diff(f, x))
        return title, [result_subpod(r'\frac{d}{d%s}\left(%s\right) = ' % (sp.latex(x), sp.latex(f)), value, conf)]
    if pod == 'diffequation.one':
        x = symbol(data, 'x', 'x')
        y = sp.Function(str(symbol(data, 'y', 'y')))(x)
        text = str(data.get('solve'))
        yname = str(y.func)
        text = re.sub(r'd%s/d%s' % (yname, x), '__D1__', text)
        text = text.replace(yname + "''", '__D2__').replace(yname + "'", '__D1__')
        text = re.sub(r'\b%s\b(?!\s*\()' % yname, '__Y__', text)
        names = {'__D2__': y.diff(x, 2), '__D1__': y.diff(x), '__Y__': y, str(x): x}
        left, right = sides(text, names)
        solutions = sp.dsolve(sp.Eq(left, right), y)
        solutions = solutions if isinstance(solutions, list) else [solutions]
        return title, [lines_subpod(solutions, conf)]
    if pod == 'equation.one':
        x = symbol(data, 'x', 'x')
        left, right = sides(data.get('solve'))
        solutions = sp.solve(sp.Eq(left, right), x)
        if not solutions:
            return title, [subpod([r'\text{No solutions}'], 'No solutions', 'No solutions')]
        return title, [lines_subpod([sp.Eq(x, s) for s in solutions], conf)]
    if pod == 'equation.many':
        equations = [sp.Eq(parse(row.get('solve1')), parse(row.get('solve2') or '0')) for row in data]
        unknowns = sorted(set().union(*(e.free_symbols for e in equations)), key=str)
        solutions = sp.solve(equations, unknowns, dict=True)
        if not solutions:
            return title, [subpod([r'\text{No solutions}'], 'No solutions', 'No solutions')]
        return title, [lines_subpod([sp.Eq(k, v) for s in solutions for k, v in sorted(s.items(), key=str)], conf)]
    if pod == 'complex.function':
        z = parse(data.get('function'))
        value = sp.expand_complex(sp.simplify(z))
        re_part, im_part = sp.re(value), sp.im(value)
        modulus, argument = sp.simplify(sp.Abs(value)), sp.simplify(sp.arg(value))
        return title, [subpod(['z = ' + sp.latex(re_part + sp.I * im_part),
                               '|z| = ' + sp.latex(modulus), r'\arg z = ' + sp.latex(argument)],
                              sp.pretty(value), app_text(value).replace('I', 'i'))]
    if pod == 'inequation.one':
        x = symbol(data, 'x', 'x')
        text = str(data.get('solve'))
        parts = RELATIONS.split(text)
        if len(parts) != 3:
            raise InputError('Could not read "%s"' % text)
        relation = {'<': sp.Lt, '>': sp.Gt, '<=': sp.Le, '>=': sp.Ge}[parts[1]]
        solution = sp.solveset(relation(parse(parts[0]), parse(parts[2])), x, sp.S.Reals)
        return title, [result_subpod(sp.latex(x) + r' \in ', solution, conf)]
    if pod == 'series.sumof':
        n = symbol(data, 'n', 'n')
        f = parse(data.get('function'))
        n0, nm = bound(data, 'n0', '1'), bound(data, 'nm', '+oo')
        value = sp.summation(f, (n, n0, nm))
        if value.has(sp.Sum):
            raise InputError('The sum could not be found')
        return title, [result_subpod(r'\sum_{%s=%s}^{%s} %s = ' % (n, sp.latex(n0), sp.latex(nm), sp.latex(f)),
                                     value, conf)]
    if pod == 'series.taylor':
        x = symbol(data, 'x', 'x')
        f = parse(data.get('function'))
        x0, order = bound(data, 'x0', '0'), int(bound(data, 'n', '12'))
        t = sp.Dummy('t')
        poly = sp.series(f.subs(x, x0 + t), t, 0, order).removeO()
        terms = sorted(sp.Add.make_args(sp.expand(poly)), key=lambda term: sp.degree(term, t))
        terms = [term.subs(t, x - x0) for term in terms if term != 0]
        return title, [lines_subpod(terms, conf)]
    if pod == 'series.fourier':
        x = symbol(data, 'x', 'x')
        f = parse(data.get('function'))
        a, b = bound(data, 'a', '-pi'), bound(data, 'b', 'pi')
        series = sp.fourier_series(f, (x, a, b))
        terms = list(itertools.islice((term for term in series.truncate(None) if term != 0), 6))
        return title, [lines_subpod(terms, conf)]
    if pod in ('funcgraphs.xy', 'funcgraphs.polar', 'funcgraphs.parameter'):
        import numpy as np
        name = image_name(pod, data)
        if pod == 'funcgraphs.xy':
            x = symbol(data, 'x', 'x')
            f = parse(data.get('function'))
            shown = sp.Eq(sp.Symbol('y'), f)
            values = np.linspace(-10, 10, 801)
            ys = numeric(f, x)(values)
            plot(workdir + '/' + name, lambda fig: fig.add_subplot().plot(values, np.where(np.abs(ys) < 1e3, ys, np.nan)))
        elif pod == 'funcgraphs.polar':
            p = symbol(data, 'p', 'p')
            f = parse(data.get('function'))
            shown = sp.Eq(sp.Symbol('r'), f)
            values = np.linspace(float(bound(data, 'bottom', '0')), float(bound(data, 'top', '2*pi')), 801)
            plot(workdir + '/' + name, lambda fig: fig.add_subplot(projection='polar').plot(values, numeric(f, p)(values)))
        else:
            t = symbol(data, 't', 't')
            fx, fy = parse(data.get('x')), parse(data.get('y'))
            shown = sp.Tuple(fx, fy)
            values = np.linspace(float(bound(data, 'bottom', '0')), float(bound(data, 'top', '2*pi')), 801)
            plot(workdir + '/' + name, lambda fig: fig.add_subplot().plot(numeric(fx, t)(values), numeric(fy, t)(values)))
        return title, [{'img': name}, result_subpod('', shown, conf)]
    raise InputError('Unknown pod "%s"' % pod)


def compute_in_child(connection, pod, data, conf, workdir):
    # the child neither keeps the server's ports nor outlives the server
    for server in SERVERS:
        server.socket.close()
    ctypes.CDLL(None).prctl(PR_SET_PDEATHSIG, signal.SIGKILL)
    try:
        title, subpods = compute(pod, data, conf, workdir)
        connection.send({'status': 'ok', 'result': {pod: {'title': title, 'subpods': subpods}}})
    except InputError as e:
        connection.send({'status': 'error', 'error': str(e)})
    except Exception as e:
        connection.send({'status': 'error', 'error': 'Could not compute: %s' % e})


class Store:
    def __init__(self, workdir):
        self.workdir = workdir
        self.inputs = {}
        self.sessions = {}
        self.processes = multiprocessing.get_context('fork')

    def add(self, pod, raw_input, conf):
        try:
            data = json.loads(raw_input)
        except (TypeError, ValueError):
            return {'status': 'error', 'error': 'Could not read the input'}
        field = MAIN_FIELD.get(pod)
        if field is None:
            return {'status': 'error', 'error': 'Unknown pod "%s"' % pod}
        main = (data[0] if isinstance(data, list) and data else data).get(field) if data else None
        if not main:
            return {'status': 'error', 'error': 'The input is empty'}
        if conf.get('redirector') and pod == 'equation.one' and RELATIONS.search(str(main)):
            return {'status': 'redirector', 'result': {'base_pod': 'inequation.one', 'pods': ['inequation.one'],
                                                      'input_data': {'solve': main, 'x': data.get('x', 'x')}}}
        if pod != 'diffequation.one' and read_with(main, READINGS[0]) is None:
            return {'status': 'error', 'error': 'Could not read "%s"' % main}
        input_id = uuid.uuid4().hex
        if conf.get('choicer') and read_with(main, STRICT) is None:
            choices = []
            for transformations in READINGS:
                reading = read_with(main, transformations)
                if reading is not None and reading not in [c['pprint'] for c in choices]:
                    choices.append({'pprint': reading, 'pretty': pretty_text(reading)})
            if choices:
                self.inputs[input_id] = (pod, data, conf, choices)
                return {'status': 'choicer', 'result': {'input_id': input_id}}
        self.inputs[input_id] = (pod, data, conf, [])
        return {'status': 'ok', 'result': {'input_id': input_id,
                                           'ads': {'show_ads': True, 'use_blurred': True}}}

    def create(self, pod, input_id):
        if input_id not in self.inputs:
            return {'status': 'error', 'error': 'Unknown input'}
        _, data, conf, _ = self.inputs[input_id]
        receiver, sender = self.processes.Pipe(duplex=False)
        process = self.processes.Process(target=compute_in_child,
                                         args=(sender, pod, data, conf, self.workdir), daemon=True)
        process.start()
        session_id = uuid.uuid4().hex
        self.sessions[session_id] = {'process': process, 'pipe': receiver,
                                     'started': time.time(), 'answer': None}
        return {'status': 'ok', 'result': {'session_id': session_id}}

    def check(self, session_id):
        session = self.sessions.get(session_id)
        if session is None:
            return {'status': 'error', 'error': 'Unknown session'}
        if session['answer'] is None:
            if session['pipe'].poll():
                session['answer'] = session['pipe'].recv()
                session['process'].join()
            elif not session['process'].is_alive():
                session['answer'] = {'status': 'error', 'error': 'Could not compute'}
            elif time.time() - session['started'] > COMPUTE_SECONDS:
                session['process'].kill()
                session['answer'] = {'status': 'error', 'error': 'The computation took too long'}
            else:
                return {'status': 'progress'}
        return session['answer']

    def choicer(self, input_id):
        if input_id not in self.inputs:
            return {'status': 'error', 'error': 'Unknown input'}
        return {'status': 'ok', 'result': self.inputs[input_id][3]}

    @staticmethod
    def examples(pod):
        def shown(fields):
            return {k: {'pprint': v, 'pretty': pretty_text(v)} for k, v in fields.items()}
        return {'status': 'ok', 'result': [[shown(row) for row in example] if isinstance(example, list)
                                           else shown(example) for example in EXAMPLES.get(pod, [])]}


class Handler(BaseHTTPRequestHandler):
    def log_message(self, format, *args):
        sys.stderr.write('krapi: ' + (format % args) + '\n')

    def answer(self, body, content_type='application/json'):
        payload = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(200)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def do_GET(self):
        store = self.server.store
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        parts = [p for p in url.path.split('/') if p]
        try:
            if parts[1:] == ['add', 'input']:
                conf = json.loads(query.get('conf', '{}'))
                return self.answer(store.add(query.get('pod'), query.get('input'), conf))
            if parts[1:] == ['create', 'session']:
                return self.answer(store.create(query.get('pod'), query.get('input_id')))
            if len(parts) == 3 and parts[1] == 'session':
                return self.answer(store.check(parts[2]))
            if parts[1:] == ['get', 'choicer']:
                return self.answer(store.choicer(query.get('input_id')))
            if parts[1:] == ['get', 'examples']:
                return self.answer(store.examples(query.get('pod')))
            if len(parts) == 3 and parts[1] == 'krcore-images' and re.match(r'^\w+\.png$', parts[2]):
                with open(store.workdir + '/' + parts[2], 'rb') as image:
                    return self.answer(image.read(), 'image/png')
        except (OSError, ValueError):
            pass
        self.send_error(404)


class Server(socketserver.TCPServer):
    """HTTP and HTTPS on one port: a connection that opens with a TLS handshake gets TLS.
    Requests are handled one at a time, so that no thread is inside an import or a lock when a
    computation forks."""
    allow_reuse_address = True

    def __init__(self, address, family, tls, store):
        self.address_family = family
        self.tls = tls
        self.store = store
        super().__init__(address, Handler)

    def finish_request(self, request, client_address):
        request.settimeout(30)
        try:
            first = request.recv(1, socket.MSG_PEEK)
            if first == b'\x16':
                request = self.tls.wrap_socket(request, server_side=True)
        except (OSError, ssl.SSLError):
            return
        super().finish_request(request, client_address)


def main():
    ports, cert, key, workdir = sys.argv[1].split(','), sys.argv[2], sys.argv[3], sys.argv[4]
    tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    tls.load_cert_chain(cert, key)
    store = Store(workdir)
    servers = SERVERS
    for port in map(int, ports):
        servers.append(Server(('127.0.0.1', port), socket.AF_INET, tls, store))
        if socket.has_ipv6:
            try:
                servers.append(Server(('::1', port), socket.AF_INET6, tls, store))
            except OSError:
                pass
    plot('/dev/null', lambda fig: None)  # loads matplotlib before any computation forks
    selector = selectors.DefaultSelector()
    for server in servers:
        selector.register(server, selectors.EVENT_READ)
    print('READY', flush=True)
    while True:
        for key, _ in selector.select():
            key.fileobj._handle_request_noblock()


if __name__ == '__main__':
    main()
