%% Stand-in glue, not the app's code: an ejabberd module that bridges two places where Smack 3.2.1
%% and ejabberd 23.01 disagree.
%% - Offline messages (XEP-0013): a <fetch/> becomes a view of every stored message, which
%%   mod_offline delivers to the asking session even before it has sent presence; <purge/> and item
%%   removals, which Smack sends as type 'get', are handled as 'set'. All else goes to mod_offline.
%% - A replaced session: Smack names a stream error after its last child, so ejabberd's <conflict/>
%%   followed by <text/> reads as "(text)"; the replaced session gets its <conflict/> without text.
-module(mod_smack3).
-behaviour(gen_mod).

-export([start/2, stop/1, reload/3, depends/2, mod_options/1, mod_doc/0, process_iq/1,
         c2s_handle_info/2]).

-include("xmpp.hrl").

start(Host, _Opts) ->
    gen_iq_handler:add_iq_handler(ejabberd_sm, Host, ?NS_FLEX_OFFLINE, ?MODULE, process_iq),
    %% before ejabberd_sm's own handler (50)
    ejabberd_hooks:add(c2s_handle_info, Host, ?MODULE, c2s_handle_info, 40).

stop(Host) ->
    ejabberd_hooks:delete(c2s_handle_info, Host, ?MODULE, c2s_handle_info, 40),
    gen_iq_handler:remove_iq_handler(ejabberd_sm, Host, ?NS_FLEX_OFFLINE).

c2s_handle_info(State, replaced) ->
    {stop, ejabberd_c2s:send(State#{replaced => true}, #stream_error{reason = conflict})};
c2s_handle_info(State, _Info) ->
    State.

reload(_Host, _NewOpts, _OldOpts) -> ok.

depends(_Host, _Opts) -> [{mod_offline, hard}].

mod_options(_Host) -> [].

mod_doc() -> #{}.

process_iq(#iq{type = get, to = #jid{luser = U, lserver = S}, sub_els = [#offline{fetch = true}]} = IQ) ->
    Mod = gen_mod:db_mod(S, mod_offline),
    case [#offline_item{node = integer_to_binary(Seq), action = view}
          || {Seq, _From, _To, _TS, _El} <- Mod:read_message_headers(U, S)] of
        [] -> xmpp:make_iq_result(IQ);
        Items -> mod_offline:handle_offline_query(IQ#iq{sub_els = [#offline{items = Items}]})
    end;
process_iq(#iq{type = get, sub_els = [#offline{purge = true}]} = IQ) ->
    mod_offline:handle_offline_query(IQ#iq{type = set});
process_iq(#iq{type = get, sub_els = [#offline{items = [#offline_item{action = remove} | _]}]} = IQ) ->
    mod_offline:handle_offline_query(IQ#iq{type = set});
process_iq(IQ) ->
    mod_offline:handle_offline_query(IQ).
